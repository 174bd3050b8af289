/*
 * Registers a ResponseHeaderInspector in the safe-handler chain. It is backed by a
 * ResponseHeaderChecker bean implemented by SecurityHeaderChecker. Both the inspector and the
 * checker are configured from the responseHeader section of SafeProperties. A new inspector is
 * added each time the builder calls customize, reusing the shared reporter, strategy and matcher.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.config.SafeHandlersBuilder;
import cn.lorriren.safe.config.SafeHandlersBuilderCustomizer;
import cn.lorriren.safe.support.http.response.ResponseHeaderChecker;
import cn.lorriren.safe.support.http.response.ResponseHeaderInspector;
import cn.lorriren.safe.support.http.response.SecurityHeaderChecker;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class ResponseHeaderSafeConfiguration {

    @Bean
    public SafeHandlersBuilderCustomizer responseHeaderSafeHandlersBuilderCustomizer(SafeHandleReporter safeHandleReporter,
                                                                                     SafeRequestStrategy safeRequestStrategy,
                                                                                     HttpRequestMatcher httpRequestMatcher,
                                                                                     SafeProperties safeProperties,
                                                                                     ResponseHeaderChecker responseHeaderChecker) {
        return new SafeHandlersBuilderCustomizer() {
            @Override
            public void customize(SafeHandlersBuilder safeHandlersBuilder) {
                // The inspector receives the responseHeader section here, and the checker it wraps
                // got the same section at construction.
                safeHandlersBuilder.addHandler(
                        new ResponseHeaderInspector(
                                safeHandleReporter, safeRequestStrategy, httpRequestMatcher, safeProperties.getResponseHeader(),
                                responseHeaderChecker));
            }
        };
    }

    @Bean
    public ResponseHeaderChecker responseHeaderChecker(SafeProperties safeProperties) {
        // SecurityHeaderChecker is exposed under the ResponseHeaderChecker type, which is what the
        // customizer parameter requests.
        return new SecurityHeaderChecker(safeProperties.getResponseHeader());
    }
}
