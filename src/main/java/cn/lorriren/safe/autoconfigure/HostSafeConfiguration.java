/*
 * Adds a Host-header check to the safe-handler chain. A checker bean is built from the whole
 * SafeProperties and the shared request matcher. The customizer bean holds that checker along with
 * the reporter, the strategy and the matcher. Each time the SafeHandlersBuilder calls customize,
 * it adds a new HostRequestHandler configured by the host section of the properties.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.config.SafeHandlersBuilder;
import cn.lorriren.safe.config.SafeHandlersBuilderCustomizer;
import cn.lorriren.safe.support.http.host.DefaultHostHttpRequestHeaderChecker;
import cn.lorriren.safe.support.http.host.HostHttpRequestHeaderChecker;
import cn.lorriren.safe.support.http.host.HostRequestHandler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class HostSafeConfiguration {

    @Bean
    public SafeHandlersBuilderCustomizer hostSafeHandlersBuilderCustomizer(SafeHandleReporter safeHandleReporter,
                                                                           SafeRequestStrategy safeRequestStrategy,
                                                                           HttpRequestMatcher httpRequestMatcher,
                                                                           SafeProperties safeProperties,
                                                                           HostHttpRequestHeaderChecker hostHttpRequestHeaderChecker) {
        // The anonymous customizer only captures the injected beans. The handler is not built
        // until the builder invokes customize, and each invocation adds a fresh instance.
        return new SafeHandlersBuilderCustomizer() {
            @Override
            public void customize(SafeHandlersBuilder safeHandlersBuilder) {
                safeHandlersBuilder.addHandler(new HostRequestHandler(
                        safeHandleReporter, safeRequestStrategy, httpRequestMatcher, safeProperties.getHost(),
                        hostHttpRequestHeaderChecker));
            }
        };
    }


    /**
     * This bean is returned as HostHttpRequestHeaderChecker, the type the customizer above asks
     * for, so it fills that parameter. Unlike the scheme and header checkers, it receives the full
     * SafeProperties and the matcher rather than a single properties section.
     */
    @Bean
    public HostHttpRequestHeaderChecker hostHttpRequestHeaderChecker(SafeProperties safeProperties,
                                                                     HttpRequestMatcher httpRequestMatcher) {
        return new DefaultHostHttpRequestHeaderChecker(safeProperties, httpRequestMatcher);
    }

}
