/*
 * Active only when acloud.safe.enabled is true, because a missing value counts as off. Sets up
 * storage for safe settings: one of three SafeConfigRepository beans is chosen depending on
 * whether the application has a DataSource and which acloud.safe.datasource properties are set. It
 * always creates one SafeConfigController, with the repository if one exists and without it
 * otherwise. When a repository exists and acloud.safe.datasource.enabled is set, it also adds a
 * ConfigCache and a ConfigRefresher that share that repository. Importing SchedulingConfiguration
 * turns on @Scheduled processing in the context. Ordering after the multipart and DataSource
 * auto-configurations lets the DataSource conditions and the MultipartConfigElement dependency see
 * those beans.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.autoconfigure.jdbc.AbstractApplicationHomeUtil;
import cn.lorriren.safe.autoconfigure.jdbc.AbstractBinderUtil;
import cn.lorriren.safe.autoconfigure.jdbc.ConfigCache;
import cn.lorriren.safe.autoconfigure.jdbc.ConfigRefresher;
import cn.lorriren.safe.autoconfigure.jdbc.SafeConfigController;
import cn.lorriren.safe.autoconfigure.jdbc.SafeConfigRepository;
import cn.lorriren.safe.autoconfigure.jdbc.SafePropertyHelper;

import javax.servlet.MultipartConfigElement;
import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.MultipartAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.scheduling.annotation.SchedulingConfiguration;

@Configuration
@Import(SchedulingConfiguration.class)
@AutoConfigureAfter({MultipartAutoConfiguration.class, DataSourceAutoConfiguration.class})
@ConditionalOnProperty(prefix = "acloud.safe", name = "enabled", matchIfMissing = false)
public class SafeJdbcAutoConfiguration {

    //-----------------------------------datasource-------------------------------------------

    @Bean
    @ConditionalOnBean(value = DataSource.class)
    @ConditionalOnProperty(name = "acloud.safe.datasource.enabled", havingValue = "true", matchIfMissing = false)
    SafeConfigRepository safeConfigDaoOnBean(DataSource dataSource) {
        // First case: the application already has a DataSource and acloud.safe.datasource.enabled
        // is "true", so the repository reuses it.
        return new SafeConfigRepository(dataSource);
    }

    @Bean
    @ConditionalOnMissingBean(value = DataSource.class)
    @ConditionalOnProperty(prefix = "acloud.safe.datasource", name = "url", matchIfMissing = false)
    SafeConfigRepository safeConfigDaoOnMissingBean(SafeProperties safeProperties) {
        // Second case: there is no DataSource bean but acloud.safe.datasource.url is present, so
        // the repository is built from the datasource section. This path does not require the
        // enabled flag.
        return new SafeConfigRepository(safeProperties.getDatasource());
    }

    /**
     * With neither an application DataSource nor acloud.safe.datasource.url, the settings are kept
     * in a SQLite file at the application home.
     */
    @Bean
    @ConditionalOnMissingBean(value = {DataSource.class, SafeConfigRepository.class})
    @ConditionalOnProperty(name = "acloud.safe.datasource.enabled", havingValue = "true", matchIfMissing = false)
    SafeConfigRepository safeConfigDao(AbstractApplicationHomeUtil applicationHomeUtil) {
        // Third case: there is no DataSource and no repository yet, and enabled is "true". The
        // missing-bean check on SafeConfigRepository only sees beans registered before it, which
        // is why this method follows the two above.
        return new SafeConfigRepository(applicationHomeUtil);
    }


    // Without any repository, the controller is built from the properties and binder alone.
    @Bean
    @ConditionalOnMissingBean(value = SafeConfigRepository.class)
    public SafeConfigController safeConfigControllerOnMissingBean(SafeProperties safeProperties, AbstractBinderUtil binderUtil) {
        return new SafeConfigController(safeProperties, binderUtil);
    }

    // With a repository present, this overload is used instead, so the conditions on these two
    // methods give exactly one controller.
    @Bean
    @ConditionalOnBean(SafeConfigRepository.class)
    public SafeConfigController safeConfigControllerOnBean(SafeProperties safeProperties, AbstractBinderUtil binderUtil, SafeConfigRepository safeConfigRepository) {
        return new SafeConfigController(safeProperties, binderUtil, safeConfigRepository);
    }


    @Bean
    public SafePropertyHelper safeConfigUtils() {
        // This helper is created unconditionally and is otherwise used only by ConfigCache below.
        return new SafePropertyHelper();
    }

    // The property condition without havingValue matches any value except "false". The cache also
    // needs a MultipartConfigElement bean, the reason for ordering after
    // MultipartAutoConfiguration. When the repository comes from the url-only path without the
    // enabled flag, neither the cache nor the refresher is created.
    @Bean
    @ConditionalOnBean(SafeConfigRepository.class)
    @ConditionalOnProperty(prefix = "acloud.safe.datasource", name = "enabled", matchIfMissing = false)
    public ConfigCache safeConfigService(ConfigurableEnvironment environment,
                                         MultipartConfigElement multipartConfigElement,
                                         SafeProperties safeProperties,
                                         SafePropertyHelper safePropertyHelper,
                                         AbstractBinderUtil binderUtil,
                                         SafeConfigRepository safeConfigRepository) {
        return new ConfigCache(multipartConfigElement, environment, safeProperties, safePropertyHelper, binderUtil, safeConfigRepository);
    }

    @Bean
    @ConditionalOnBean(SafeConfigRepository.class)
    @ConditionalOnProperty(prefix = "acloud.safe.datasource", name = "enabled", matchIfMissing = false)
    public ConfigRefresher safeConfigRefresh(SafeProperties safeProperties, ConfigCache configCache, SafeConfigRepository safeConfigRepository) {
        // The refresher shares the same ConfigCache and repository as the cache bean, under the
        // same two conditions.
        return new ConfigRefresher(safeProperties, configCache, safeConfigRepository);
    }
}
