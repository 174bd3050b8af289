/*
 * Defines one HttpRequestChecker for each request shape: query string, form body, JSON body,
 * plain-text body and, when a MultipartResolver bean exists, multipart body. It gathers them into
 * an HttpRequestCheckerDispatcher. The SQL and XSS configurations receive that dispatcher, so both
 * scan requests through the same checkers.
 */
package cn.lorriren.safe.autoconfigure;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.support.http.request.HttpRequestChecker;
import cn.lorriren.safe.support.http.request.HttpRequestCheckerDispatcher;
import cn.lorriren.safe.support.http.request.body.FormBodyHttpRequestChecker;
import cn.lorriren.safe.support.http.request.body.JsonBodyChecker;
import cn.lorriren.safe.support.http.request.body.MultipartBodyChecker;
import cn.lorriren.safe.support.http.request.body.PlainTextBodyChecker;
import cn.lorriren.safe.support.http.request.body.QueryHttpRequestChecker;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.multipart.MultipartResolver;

@Configuration
class HttpRequestCheckerConfiguration {

    @Bean
    public HttpRequestChecker getQueryHttpRequestChecker(HttpRequestMatcher httpRequestMatcher) {
        return new QueryHttpRequestChecker(httpRequestMatcher);
    }

    @Bean
    public HttpRequestChecker formBodyHttpRequestChecker(HttpRequestMatcher httpRequestMatcher){
        return new FormBodyHttpRequestChecker(httpRequestMatcher);
    }

    @Bean
    public HttpRequestChecker jsonBodyHttpRequestChecker(HttpRequestMatcher httpRequestMatcher){
        return new JsonBodyChecker(httpRequestMatcher);
    }

    @Bean
    public HttpRequestChecker textPlanBodyHttpRequestChecker(HttpRequestMatcher httpRequestMatcher){
        return new PlainTextBodyChecker(httpRequestMatcher);
    }

    /**
     * Without a MultipartResolver bean this checker is skipped, which leaves the dispatcher with
     * the four query and body checkers and no multipart handling.
     */
    @Bean
    @ConditionalOnBean(MultipartResolver.class)
    public HttpRequestChecker multipartBodyHttpRequestChecker(HttpRequestMatcher httpRequestMatcher, MultipartResolver multipartResolver){
        return new MultipartBodyChecker(httpRequestMatcher,multipartResolver);
    }

    /**
     * Spring injects every HttpRequestChecker bean in the context as this list, including any
     * declared outside this class. Adding a checker bean therefore extends the dispatcher without
     * touching this method.
     */
    @Bean
    public HttpRequestCheckerDispatcher httpRequestCheckers(HttpRequestMatcher httpRequestMatcher,
                                                            SafeRequestStrategy safeRequestStrategy,
                                                            List<HttpRequestChecker> httpRequestCheckerList) {
        return new HttpRequestCheckerDispatcher(httpRequestMatcher, httpRequestCheckerList);
    }

}
