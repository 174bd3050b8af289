/*
 * Adds a request-scheme check to the safe-handler chain. An HttpSchemeChecker bean is built from
 * the httpScheme section of SafeProperties. The customizer combines it with the shared reporter,
 * strategy and matcher, and adds a new HttpSchemeHandler whenever the SafeHandlersBuilder calls
 * customize.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.config.SafeHandlersBuilder;
import cn.lorriren.safe.config.SafeHandlersBuilderCustomizer;
import cn.lorriren.safe.support.http.scheme.DefaultHttpSchemeChecker;
import cn.lorriren.safe.support.http.scheme.HttpSchemeChecker;
import cn.lorriren.safe.support.http.scheme.HttpSchemeHandler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class HttpSchemeSafeConfiguration {

    /**
     * The checker parameter is named protocolChecker, but it is resolved by its HttpSchemeChecker
     * type. The httpSchemeChecker bean below fills it.
     */
    @Bean
    public SafeHandlersBuilderCustomizer requestSchemeSafeHandlersBuilderCustomizer(SafeHandleReporter safeHandleReporter,
                                                                                    SafeRequestStrategy safeRequestStrategy,
                                                                                    HttpRequestMatcher httpRequestMatcher,
                                                                                    SafeProperties safeProperties,
                                                                                    HttpSchemeChecker protocolChecker) {
        return new SafeHandlersBuilderCustomizer() {
            @Override
            public void customize(SafeHandlersBuilder safeHandlersBuilder) {
                // The handler is given the httpScheme section for its own settings, while the
                // checker received that section when it was constructed. Both therefore read the
                // same part of the configuration.
                safeHandlersBuilder.addHandler(
                        new HttpSchemeHandler(
                                safeHandleReporter,
                                safeRequestStrategy,
                                httpRequestMatcher,
                                safeProperties.getHttpScheme(),
                                protocolChecker)
                );
            }
        };
    }

    @Bean
    public HttpSchemeChecker httpSchemeChecker(SafeProperties safeProperties) {
        // DefaultHttpSchemeChecker is returned under the HttpSchemeChecker type, so the customizer
        // depends only on the interface.
        return new DefaultHttpSchemeChecker(safeProperties.getHttpScheme());
    }

}
