/*
 * Root auto-configuration of the safe filter stack, active unless acloud.safe.enabled is set to
 * false. It imports the per-feature configurations, which contribute SafeHandlersBuilderCustomizer
 * beans, and defines the shared beans those depend on: properties, request strategy, matcher,
 * reporter, audit handle and limiter handle. safeHandlers assembles the SafeHandlerExecutor from
 * the customizers. Two FilterRegistrationBeans then place the SafeFilter, which is handed that
 * executor, and the AuthenticationFilter in the servlet filter chain. Many of the defaults back
 * off when the application declares its own bean of the same type or name.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeExceptionHandler;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.audit.AuditHandle;
import cn.lorriren.safe.audit.AuditService;
import cn.lorriren.safe.auth.AuthController;
import cn.lorriren.safe.config.SafeHandlersBuilder;
import cn.lorriren.safe.config.SafeHandlersBuilderCustomizer;
import cn.lorriren.safe.config.SafeHandlersCustomizer;
import cn.lorriren.safe.filter.AuthenticationFilter;
import cn.lorriren.safe.filter.SafeFilter;
import cn.lorriren.safe.limiter.SafeLimiterHandle;
import cn.lorriren.safe.logger.LoggerController;
import cn.lorriren.safe.support.DefaultHttpRequestMatcher;
import cn.lorriren.safe.support.DefaultSafeExceptionHandler;
import cn.lorriren.safe.support.DefaultSafeHandleReporter;
import cn.lorriren.safe.support.SafeHandlerExecutor;
import cn.lorriren.safe.support.multipart.MultipartChecker;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.MultipartAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.util.CollectionUtils;
import org.springframework.util.PathMatcher;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.util.UrlPathHelper;

@Configuration
@Import({WebMvcResourceConfiguration.class,
        HttpRequestCheckerConfiguration.class, CrossOriginSafeConfiguration.class,
        HostSafeConfiguration.class, ReplayHandlerConfiguration.class, RequestCryptoSafeConfiguration.class,
        SqlSafeConfiguration.class, HttpHeaderSafeConfiguration.class, HostSafeConfiguration.class, HttpMethodSafeConfiguration.class,
        HttpSchemeSafeConfiguration.class, UploadSafeConfiguration.class, DownloadHandlerConfiguration.class, XssSafeConfiguration.class,
        TamperProofConfiguration.class, ResponseHeaderSafeConfiguration.class,
        AuditAutoConfiguration.class, cn.lorriren.safe.autoconfigure.SafeSupportConfiguration.class
})
@AutoConfigureAfter({MultipartAutoConfiguration.class, DataSourceAutoConfiguration.class})
@ConditionalOnProperty(prefix = "acloud.safe", name = "enabled", matchIfMissing = true)
public class SafeAutoConfiguration {

    /**
     * 所有配置属性的总和
     */
    @Bean
    public SafeProperties safeProperties() {
        // One instance is handed to most components built here and in the imported configurations,
        // so a change to one of its sections, as ReplayHandlerConfiguration makes to the replay
        // section, is visible to all of them.
        return new SafeProperties();
    }

    /**
     * 存在MultipartResolver时的请求策略
     */
    @Bean
    @ConditionalOnBean(MultipartResolver.class)
    public SafeRequestStrategy safeRequestStrategyOnBean(
            SafeProperties safeProperties,
            MultipartResolver multipartResolver) {
        // 判断当前解析器是否为Apache Commons实现
        boolean commons = multipartResolver != null && multipartResolver.getClass().isAssignableFrom(CommonsMultipartResolver.class);
        // Exactly one of this method and safeRequestStrategyOnMissingBean applies, because their
        // conditions on MultipartResolver are opposites; the commons flag is passed straight
        // through to MultipartChecker.
        return new MultipartChecker(safeProperties, commons);
    }

    /**
     * 不存在MultipartResolver时的请求策略
     */
    @Bean
    @ConditionalOnMissingBean(value = {MultipartResolver.class})
    public SafeRequestStrategy safeRequestStrategyOnMissingBean(SafeProperties safeProperties) {
        return new MultipartChecker(safeProperties, false);
    }

    /**
     * 默认的安全拦截异常处理器
     */
    @Bean
    @ConditionalOnMissingBean
    public SafeExceptionHandler safeExceptionHandler(SafeProperties safeProperties) {
        return new DefaultSafeExceptionHandler(safeProperties);
    }

    /**
     * 默认的请求匹配器
     */
    @Bean
    @ConditionalOnMissingBean
    public HttpRequestMatcher safeHttpRequestMatcher(
            ObjectProvider<UrlPathHelper> urlPathHelper,
            ObjectProvider<PathMatcher> pathMatcher) {
        // getIfAvailable yields null when there is no UrlPathHelper or PathMatcher bean, so
        // DefaultHttpRequestMatcher may be constructed with null arguments.
        return new DefaultHttpRequestMatcher(pathMatcher.getIfAvailable(), urlPathHelper.getIfAvailable());
    }

    /**
     * 默认的审计对象
     */
    @Bean
    @ConditionalOnBean(AuditService.class)
    public AuditHandle auditHandleOnBean(SafeProperties safeProperties,
            AuditService auditService,
            SafeLimiterHandle safeLimiterHandle) {
        return new AuditHandle(safeProperties, auditService, safeLimiterHandle);
    }

    /**
     * 默认的审计对象
     */
    @Bean
    @ConditionalOnMissingBean(AuditService.class)
    public AuditHandle auditHandleMissingBean(SafeProperties safeProperties,
            SafeLimiterHandle safeLimiterHandle) {
        // Without an AuditService bean the handle is built with null in its place; because the two
        // audit conditions are opposites, exactly one AuditHandle bean is defined.
        return new AuditHandle(safeProperties, null, safeLimiterHandle);
    }

    @Bean
    @ConditionalOnMissingBean
    public SafeLimiterHandle safeLimiterHandle(SafeProperties safeProperties) {
        return new SafeLimiterHandle(safeProperties);
    }

    /**
     * 默认的安全拦截结果回调接口
     */
    @Bean
    @ConditionalOnMissingBean
    public SafeHandleReporter safeHandleReporter(AuditHandle auditHandle) {
        // The reporter wraps the single AuditHandle, so results reported through it from every
        // handler reach the same audit object.
        return new DefaultSafeHandleReporter(auditHandle);
    }

    @Bean
    @ConditionalOnMissingBean
    public SafeHandlerExecutor safeHandlers(
            ObjectProvider<List<SafeHandlersBuilderCustomizer>> safeHandlersBuilderCustomizerObjectProvider,
            ObjectProvider<List<SafeHandlersCustomizer>> customizerObjectProvider,
            SafeRequestStrategy safeRequestStrategy, SafeHandleReporter safeHandleReporter) {
        // 构造拦截执行器构建器
        SafeHandlersBuilder builder = new SafeHandlersBuilder();
        // Strategy and reporter go onto the builder before any customizer runs, so they are in
        // place whenever a customizer works with the builder.
        builder.setStrategy(safeRequestStrategy).setReporter(safeHandleReporter);

        // 配置自定义化
        List<SafeHandlersBuilderCustomizer> safeHandlersBuilderCustomizers = safeHandlersBuilderCustomizerObjectProvider.getIfAvailable();
        if (!CollectionUtils.isEmpty(safeHandlersBuilderCustomizers)) {
            safeHandlersBuilderCustomizers.stream().forEach(safeHandlersBuilderCustomizer -> {
                safeHandlersBuilderCustomizer.customize(builder);
            });
        }

        // 构造本体
        SafeHandlerExecutor handlerExecutor = builder.build();

        // 配置自定义化
        List<SafeHandlersCustomizer> safeHandlersCustomizers = customizerObjectProvider.getIfAvailable();
        if (!CollectionUtils.isEmpty(safeHandlersCustomizers)) {
            safeHandlersCustomizers.stream().forEach(customizer -> {
                customizer.customize(handlerExecutor);
            });
        }

        return handlerExecutor;
    }

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "acloud.safe.auth", name = "enabled", matchIfMissing = true)
    public AuthController authController(SafeProperties safeProperties, SafeLimiterHandle safeLimiterHandle) {
        // Created under the same acloud.safe.auth.enabled condition as safeAuthFilterBean,
        // defaulting to on, so the controller and the auth filter appear or disappear together
        // unless one of them is overridden.
        return new AuthController(safeProperties, safeLimiterHandle);
    }

    /**
     * 默认的拦截日志管理器
     */
    @Bean
    public LoggerController loggerController(SafeProperties safeProperties) {
        return new LoggerController(safeProperties);
    }


    /**
     * 默认的认证过滤器
     */
    @Bean
    @ConditionalOnMissingBean(name = "safeAuthFilterBean")
    @ConditionalOnProperty(prefix = "acloud.safe.auth", name = "enabled", matchIfMissing = true)
    public FilterRegistrationBean<AuthenticationFilter> safeAuthFilterBean(SafeProperties safeProperties) {
        FilterRegistrationBean<AuthenticationFilter> bean = new FilterRegistrationBean<>();
        final AuthenticationFilter authFilter = new AuthenticationFilter(safeProperties);
        bean.setName("safeAuthFilterBean");
        bean.setFilter(authFilter);
        // The extra 10 places the auth filter behind the safe filter, because a lower order runs
        // first. With the default filterOrder 1, the safe filter gets Integer.MIN_VALUE + 1 and
        // this one gets Integer.MIN_VALUE + 11.
        bean.setOrder(Integer.MIN_VALUE + safeProperties.getFilterOrder() + 10);
        return bean;
    }

    /**
     * 默认的安全拦截器
     */
    @Bean
    @ConditionalOnMissingBean(name = "safeHandlerWebFilterBean")
    public FilterRegistrationBean<SafeFilter> safeHandlerWebFilterBean(SafeProperties safeProperties, HttpRequestMatcher httpRequestMatcher,
            SafeHandlerExecutor safeHandlers, SafeExceptionHandler safeExceptionHandler,
            SafeLimiterHandle safeLimiterHandle,
            AuditHandle auditHandle) {
        // The missing-bean check looks for a bean named safeHandlerWebFilterBean, which is this
        // method's own bean name, so declaring a bean with that name replaces this registration;
        // setName gives the servlet filter the same string.
        FilterRegistrationBean<SafeFilter> bean = new FilterRegistrationBean<>();
        final SafeFilter safeFilter = new SafeFilter(safeProperties, httpRequestMatcher, safeHandlers, safeExceptionHandler, safeLimiterHandle, auditHandle);
        bean.setName("safeHandlerWebFilterBean");
        bean.setFilter(safeFilter);
        // Orders relative to Integer.MIN_VALUE so the filter runs ahead of almost every other
        // filter; the default filterOrder 1 comes right after the character encoding filter
        // (Integer.MIN_VALUE), and a negative filterOrder wraps around to a very high value.
        bean.setOrder(Integer.MIN_VALUE + safeProperties.getFilterOrder());
        return bean;
    }

}
