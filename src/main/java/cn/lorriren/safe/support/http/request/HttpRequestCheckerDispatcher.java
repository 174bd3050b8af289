/*
 * Sends a request to the first checker in the configured list whose support method accepts it. It
 * also selects the custom regex patterns for a request by matching each configured URI with the
 * request matcher. Callers would use hasChecker or checkRequest, with matchCustomPatterns
 * supplying per-URI patterns; that result may be null.
 */
package cn.lorriren.safe.support.http.request;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.util.UrlPatternMatcher;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestCheckerDispatcher {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final HttpRequestMatcher requestMatcher;
    /**
     * List order decides priority, because findChecker takes the first checker that supports the
     * request.
     */
    private final List<HttpRequestChecker> checkers;

    public HttpRequestCheckerDispatcher(HttpRequestMatcher matcher, List<HttpRequestChecker> checkers) {
        this.requestMatcher = matcher;
        this.checkers = checkers;
    }

    public boolean hasChecker(HttpServletRequest request) {
        return findChecker(request).isPresent();
    }

    /**
     * Calls support on each checker until one accepts, so later checkers are not consulted once
     * one matches.
     */
    protected Optional<HttpRequestChecker> findChecker(HttpServletRequest request) {
        return this.checkers.stream().filter((checker) -> {
            return checker.support(request);
        }).findFirst();
    }


    /**
     * If no checker supports the request, only a warning is logged and the method returns
     * normally, so the request is not rejected.
     */
    public void checkRequest(HttpServletRequest request, HttpRequestProperties properties, List<Pattern> ragex) throws SafeHandlerException {
        Optional<HttpRequestChecker> optional = findChecker(request);
        if (optional.isPresent()) {
            ((HttpRequestChecker) optional.get()).check(request, properties, ragex);
        } else {
            logger.warn("没有找到HTTP请求检查器");
        }
    }


    /**
     * 根据URI匹配模式
     *
     * @param request
     * @param customProperties
     * @return
     */
    public List<Pattern> matchCustomPatterns(HttpServletRequest request, List<HttpRequestCustomerProperties> customProperties) {
        if (CollectionUtils.isNotEmpty(customProperties)) {
            Iterator iterator = customProperties.iterator();

            while (iterator.hasNext()) {
                HttpRequestCustomerProperties customProperty = (HttpRequestCustomerProperties) iterator.next();
                if (this.requestMatcher.match(customProperty.getUri(), request)) {
                    return ListUtils.defaultIfNull(UrlPatternMatcher.compilePatterns(customProperty.getRagex()), null);
                }
            }
        }

        return null;
    }
}
