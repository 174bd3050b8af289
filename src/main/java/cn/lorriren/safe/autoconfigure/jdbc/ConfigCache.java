/*
 * Keeps SafeProperties in step with the configuration stored in the database. Construction runs
 * the whole start-up sequence: create the table if it is absent, then save the in-memory
 * properties as the first rows when nothing is stored, then load. refresh can be called again
 * later to reload whatever version the repository reports as current.
 */
package cn.lorriren.safe.autoconfigure.jdbc;

import cn.lorriren.safe.autoconfigure.SafeProperties;

import java.util.List;

import javax.servlet.MultipartConfigElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * 数据库配置缓存：建表、首次保存当前配置，并把当前版本的配置加载到环境和运行中的配置对象
 */
public class ConfigCache {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final MultipartConfigElement multipartConfigElement;
    private final ConfigurableEnvironment environment;
    private final SafeProperties properties;
    private final SafePropertyHelper propertyHelper;
    private final AbstractBinderUtil binderUtil;
    private final SafeConfigRepository repository;

    public ConfigCache(MultipartConfigElement multipartConfigElement, ConfigurableEnvironment environment, SafeProperties properties,
                       SafePropertyHelper propertyHelper, AbstractBinderUtil binderUtil, SafeConfigRepository repository) {
        this.multipartConfigElement = multipartConfigElement;
        this.environment = environment;
        this.properties = properties;
        this.propertyHelper = propertyHelper;
        this.binderUtil = binderUtil;
        this.repository = repository;
        // Because init runs here, building a ConfigCache already touches the database and rebinds
        // the properties. Any repository exception propagates out of the constructor.
        init();
    }

    /**
     * 表不存在时建表，库中没有配置时保存当前配置，然后加载
     */
    private void init() {
        if (!repository.tableExists()) {
            log.info("配置数据表不存在，开始建表");
            repository.executeSqlScript();
        }
        // A null last update time is taken to mean no stored configuration, so the current
        // in-memory properties become the stored starting point.
        if (repository.getLastUpdateTime() == null) {
            log.info("配置数据表为空，保存当前配置");
            repository.insertProperties(properties);
        }
        refresh();
    }

    /**
     * 加载当前版本的配置到环境变量，并重新绑定到运行中的配置对象和上传限制
     */
    public void refresh() {
        long version = repository.getCurrentVersion();
        List<SafeConfigItemEntry> items = repository.findItemsByVersion(version);
        log.info(String.format("加载配置版本%d，共%d项", version, items.size()));
        propertyHelper.addSafeConfigSource(environment.getPropertySources(), items);
        binderUtil.rebindSafeConfigEntrysToBean(items, properties);
        // Runs after rebinding because the upload limits are read from the freshly bound
        // properties.
        binderUtil.resetMultipartConfigElement(multipartConfigElement, properties);
    }
}
