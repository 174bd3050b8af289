/*
 * Base class for request checkers. Public check simply forwards to the subclass's doCheck, and
 * subclasses still have to supply support from HttpRequestChecker. The order field defaults to 0
 * and is exposed through Spring's Ordered.
 */
package cn.lorriren.safe.support.http.request;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandlerException;

import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.Ordered;

public abstract class AbstractHttpRequestChecker implements HttpRequestChecker, Ordered {

    /**
     * Kept for subclasses; this class never reads it.
     */
    protected HttpRequestMatcher matcher;

    private int order = 0;


    public AbstractHttpRequestChecker(HttpRequestMatcher matcher){
        this.matcher = matcher;
    }

    public int getOrder() {
        return this.order;
    }

    public void setOrder(int order) {
        this.order = order;
    }


    /**
     * check declares no exception while doCheck declares SafeHandlerException, which compiles only
     * if that exception is unchecked, so doCheck failures pass straight through.
     */
    @Override
    public void check(HttpServletRequest request, HttpRequestProperties httpRequestProperties, List<Pattern> patterns) {
        doCheck(request, httpRequestProperties, patterns);
    }

    protected abstract void doCheck(HttpServletRequest request, HttpRequestProperties httpRequestProperties, List<Pattern> patterns)throws SafeHandlerException;
}
