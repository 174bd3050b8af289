/*
 * Adds a request-header handler to the safe-handler chain. The checker bean is built from the
 * header section of SafeProperties alone. The customizer pairs that checker with the shared
 * reporter, strategy and matcher, and creates a new HttpRequestHeaderHandler each time customize
 * runs.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.config.SafeHandlersBuilder;
import cn.lorriren.safe.config.SafeHandlersBuilderCustomizer;
import cn.lorriren.safe.support.http.header.DefaultHttpRequestHeaderChecker;
import cn.lorriren.safe.support.http.header.HttpRequestHeaderHandler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class HttpHeaderSafeConfiguration {

    /**
     * The last parameter is typed as the concrete DefaultHttpRequestHeaderChecker, not an
     * interface. It is therefore filled by a bean of that class, such as the one declared below.
     */
    @Bean
    public SafeHandlersBuilderCustomizer httpHeaderSafeHandlersBuilderCustomizer(SafeHandleReporter safeHandleReporter, SafeRequestStrategy safeRequestStrategy, HttpRequestMatcher httpRequestMatcher, SafeProperties safeProperties, DefaultHttpRequestHeaderChecker httpRequestHeaderCheckerImpl) {
        return new SafeHandlersBuilderCustomizer() {
            @Override
            public void customize(SafeHandlersBuilder safeHandlersBuilder) {
                safeHandlersBuilder.addHandler(new HttpRequestHeaderHandler(safeHandleReporter, safeRequestStrategy, httpRequestMatcher, safeProperties.getHeader(), httpRequestHeaderCheckerImpl));
            }
        };
    }

    @Bean
    public DefaultHttpRequestHeaderChecker httpRequestHeaderCheckerImpl(SafeProperties safeProperties) {
        // Only the header section is passed, so this checker sees nothing of the other
        // SafeProperties sections.
        return new DefaultHttpRequestHeaderChecker(safeProperties.getHeader());
    }
}
