/*
 * Registers the SQL injection check. A customizer bean adds an SqlInjectionChecker whenever the
 * SafeHandlersBuilder applies it. The checker is given the shared reporter, strategy and matcher,
 * the sql section of SafeProperties, and the shared HttpRequestCheckerDispatcher.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.config.SafeHandlersBuilder;
import cn.lorriren.safe.config.SafeHandlersBuilderCustomizer;
import cn.lorriren.safe.support.http.request.HttpRequestCheckerDispatcher;
import cn.lorriren.safe.support.sql.SqlInjectionChecker;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class SqlSafeConfiguration {

    /**
     * The dispatcher is the same bean the XSS check receives, so both see the query, form, JSON,
     * text and multipart checkers. A new checker bean reaches both without changes here.
     */
    @Bean
    public SafeHandlersBuilderCustomizer sqlSafeHandlersBuilderCustomizer(SafeHandleReporter safeHandleReporter,
                                                                          SafeRequestStrategy safeRequestStrategy,
                                                                          HttpRequestMatcher httpRequestMatcher,
                                                                          SafeProperties safeProperties,
                                                                          HttpRequestCheckerDispatcher httpRequestCheckers) {
       return new SafeHandlersBuilderCustomizer() {
            @Override
            public void customize(SafeHandlersBuilder safeHandlersBuilder) {
                safeHandlersBuilder.addHandler(new SqlInjectionChecker(safeHandleReporter,
                        safeRequestStrategy,
                        httpRequestMatcher,
                        safeProperties.getSql(),httpRequestCheckers
                        ));
            }
        };
    }
}
