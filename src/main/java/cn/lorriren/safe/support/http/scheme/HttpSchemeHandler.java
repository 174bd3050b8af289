/*
 * Plugs the scheme check into the AbstractSafeHandler framework. HttpSchemeProperties supplies the
 * order, the enabled switch and the error code, and the actual test is delegated to the injected
 * HttpSchemeChecker.
 */
package cn.lorriren.safe.support.http.scheme;

import cn.lorriren.safe.AbstractSafeHandler;
import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.annotation.PropertiesType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Http 协议检查处理器
 */
@PropertiesType("请求协议检查器")
public class HttpSchemeHandler extends AbstractSafeHandler {
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final HttpSchemeProperties properties;
    private final HttpSchemeChecker checker;

    public HttpSchemeHandler(SafeHandleReporter reporter, SafeRequestStrategy strategy, HttpRequestMatcher matcher, HttpSchemeProperties properties, HttpSchemeChecker checker) {
        super(reporter, strategy, matcher);
        this.properties = properties;
        this.checker = checker;
    }

    @Override
    public int getOrder() {
        return properties.getOrder();
    }

    @Override
    public boolean support(HttpServletRequest request) {
        // The request is not looked at, so when enabled every request is checked.
        return properties.isEnabled();
    }

    @Override
    public int getErrorCode() {
        return properties.getErrorCode();
    }

    @Override
    public void doHandleInternal(HttpServletRequest request, HttpServletResponse response) throws SafeHandlerException {
        // Repeats the enabled test so a direct call to doHandleInternal still does nothing when disabled.
        if (this.support(request)) {
            try {
                // The whole configuration is logged at debug level on each checked request, before
                // the checker runs.
                log.debug("请求协议检查器");
                log.debug("配置参数：");
                log.debug(this.properties.toString());
                this.checker.check(request);
            } catch (SafeHandlerException e) {
                // The checker builds its exception without a handler (DefaultHttpSchemeChecker
                // passes null), so this handler is attached before rethrowing; other exception
                // types pass through unchanged.
                e.setHandler(this);
                throw e;
            }
        }
    }
}
