/*
 * Adds the download check to the shared handler chain. The bean is a customizer: when the handler
 * executor is being built, it adds one DownloadChecker. That checker is wired to the common
 * reporter, request strategy, request matcher and request-checker dispatcher, and to the download
 * section of SafeProperties.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.config.SafeHandlersBuilder;
import cn.lorriren.safe.config.SafeHandlersBuilderCustomizer;
import cn.lorriren.safe.support.download.DownloadChecker;
import cn.lorriren.safe.support.http.request.HttpRequestCheckerDispatcher;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class DownloadHandlerConfiguration {

    @Bean
    public SafeHandlersBuilderCustomizer downloadSafeHandlersBuilderCustomizer(SafeHandleReporter safeHandleReporter,
                                                                               SafeRequestStrategy safeRequestStrategy,
                                                                               HttpRequestMatcher httpRequestMatcher,
                                                                               SafeProperties safeProperties,
                                                                               HttpRequestCheckerDispatcher httpRequestCheckers
    ) {
        // The checker is built inside customize rather than here, so it exists only once the
        // executor builder runs its customizers, and each customize call adds a fresh instance.
        return new SafeHandlersBuilderCustomizer() {
            @Override
            public void customize(SafeHandlersBuilder safeHandlersBuilder) {
                safeHandlersBuilder.addHandler(new DownloadChecker(safeHandleReporter, safeRequestStrategy, httpRequestMatcher,
                        safeProperties.getDownload(),
                        httpRequestCheckers));
            }
        };
    }

}
