/*
 * Registers the HTTP method check. A customizer bean adds an HttpMethodFilter whenever the
 * SafeHandlersBuilder applies it. The filter is built from the shared reporter, strategy and
 * matcher, the httpMethod section of SafeProperties, and a header checker bean.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.config.SafeHandlersBuilder;
import cn.lorriren.safe.config.SafeHandlersBuilderCustomizer;
import cn.lorriren.safe.support.http.method.HttpMethodFilter;
import cn.lorriren.safe.support.http.method.HttpMethodHttpRequestHeaderChecker;
import cn.lorriren.safe.support.http.method.HttpMethodRequestHeaderChecker;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class HttpMethodSafeConfiguration {

    /**
     * The filter is constructed inside customize, so each call adds its own instance, while the
     * header checker passed in is the single bean defined below.
     */
    @Bean
    public SafeHandlersBuilderCustomizer httpMethodSafeHandlersBuilderCustomizer(SafeHandleReporter safeHandleReporter,
                                                                          SafeRequestStrategy safeRequestStrategy,
                                                                          HttpRequestMatcher httpRequestMatcher,
                                                                          SafeProperties safeProperties,
                                                                                 HttpMethodHttpRequestHeaderChecker methodHttpRequestHeaderChecker) {
        return new SafeHandlersBuilderCustomizer() {
            @Override
            public void customize(SafeHandlersBuilder safeHandlersBuilder) {
                safeHandlersBuilder.addHandler(new HttpMethodFilter(safeHandleReporter,
                        safeRequestStrategy,
                        httpRequestMatcher,
                        safeProperties.getHttpMethod(),methodHttpRequestHeaderChecker

                ));
            }
        };
    }

    /**
     * The bean name is mthodHttpRequestHeaderChecker as written. Injection above is by type, so
     * the name matters only to lookups by name. This checker reads its httpMethod section once, at
     * bean creation.
     */
    @Bean
    public HttpMethodHttpRequestHeaderChecker mthodHttpRequestHeaderChecker(SafeProperties safeProperties){
        return new HttpMethodRequestHeaderChecker(safeProperties.getHttpMethod());
    }
}
