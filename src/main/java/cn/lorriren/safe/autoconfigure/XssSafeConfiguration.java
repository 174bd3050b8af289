/*
 * Registers the XSS check. A customizer bean adds an XssRequestChecker whenever the
 * SafeHandlersBuilder applies it. The checker is given the shared reporter, strategy and matcher,
 * the xss section of SafeProperties, and the shared HttpRequestCheckerDispatcher.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.config.SafeHandlersBuilder;
import cn.lorriren.safe.config.SafeHandlersBuilderCustomizer;
import cn.lorriren.safe.support.http.request.HttpRequestCheckerDispatcher;
import cn.lorriren.safe.support.xss.XssRequestChecker;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class XssSafeConfiguration {
    /**
     * Shares the dispatcher with the SQL check. getXss() is read when customize runs, and each
     * call adds a new checker instance.
     */
    @Bean
    public SafeHandlersBuilderCustomizer xssSafeHandlersBuilderCustomizer(SafeHandleReporter safeHandleReporter,
                                                                   SafeRequestStrategy safeRequestStrategy,
                                                                   HttpRequestMatcher httpRequestMatcher,
                                                                   SafeProperties safeProperties,
                                                                          HttpRequestCheckerDispatcher httpRequestCheckers) {
       return new SafeHandlersBuilderCustomizer() {
            @Override
            public void customize(SafeHandlersBuilder safeHandlersBuilder) {
                safeHandlersBuilder.addHandler(new XssRequestChecker(safeHandleReporter,
                        safeRequestStrategy,
                        httpRequestMatcher,
                        safeProperties.getXss(),httpRequestCheckers
                        ));
            }
        };
    }

}
