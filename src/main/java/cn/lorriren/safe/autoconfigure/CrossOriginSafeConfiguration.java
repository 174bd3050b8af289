/*
 * Registers the cross-origin check. A customizer bean adds a CrossOriginAttackChecker whenever the
 * SafeHandlersBuilder applies it. The checker is built from the shared reporter, request strategy
 * and matcher, the cross-origin section of SafeProperties, and a header checker defined here.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.config.SafeHandlersBuilder;
import cn.lorriren.safe.config.SafeHandlersBuilderCustomizer;
import cn.lorriren.safe.support.http.cross.CrossOriginAttackChecker;
import cn.lorriren.safe.support.http.cross.CrossOriginHttpRequestHeaderChecker;
import cn.lorriren.safe.support.http.cross.CrossOriginRequestChecker;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class CrossOriginSafeConfiguration {

    /**
     * The checker is created inside customize, so each customize call adds a fresh instance and
     * reads getCrossOrigin() at that time, not when the bean is defined.
     */
    @Bean
    public SafeHandlersBuilderCustomizer crossOriginSafeHandlersBuilderCustomizer(SafeHandleReporter safeHandleReporter,
                                                                                  SafeRequestStrategy safeRequestStrategy,
                                                                                  HttpRequestMatcher httpRequestMatcher,
                                                                                  SafeProperties safeProperties,
                                                                                  CrossOriginHttpRequestHeaderChecker crossOriginHttpRequestHeaderChecker) {
        return new SafeHandlersBuilderCustomizer() {
            @Override
            public void customize(SafeHandlersBuilder safeHandlersBuilder) {
                safeHandlersBuilder.addHandler(new CrossOriginAttackChecker(safeHandleReporter,
                        safeRequestStrategy,
                        httpRequestMatcher,
                        safeProperties.getCrossOrigin(),crossOriginHttpRequestHeaderChecker
                        ));
            }
        };
    }


    /**
     * Exposed under its interface type for injection into the customizer above. Unlike the
     * handler, CrossOriginRequestChecker receives the whole SafeProperties rather than only the
     * cross-origin section.
     */
    @Bean
    public CrossOriginHttpRequestHeaderChecker crossOriginHttpRequestHeaderChecker(HttpRequestMatcher httpRequestMatcher,SafeProperties safeProperties){
        return new CrossOriginRequestChecker(httpRequestMatcher, safeProperties);
    }
}
