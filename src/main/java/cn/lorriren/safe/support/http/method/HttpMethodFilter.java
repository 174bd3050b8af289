/*
 * Rejects requests whose HTTP method is not allowed, as one step in the safe-handler chain. Order,
 * on/off state and error code all come from the shared HttpMethodProperties, so changes there
 * affect the filter directly. When enabled, it logs the current settings at debug level and then
 * hands the request to the injected header checker, which throws on a bad method. A disabled
 * filter returns without checking anything.
 */
package cn.lorriren.safe.support.http.method;

import cn.lorriren.safe.AbstractSafeHandler;
import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.annotation.PropertiesType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PropertiesType("请求方法检查器")
public class HttpMethodFilter extends AbstractSafeHandler {
    /**
     * The logger is named after the runtime class, so a subclass logs under its own name.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final HttpMethodProperties properties;
    private final HttpMethodHttpRequestHeaderChecker headerChecker;

    /**
     * The properties and checker are kept as passed in, not copied, so later setter calls on the
     * properties take effect on the next request.
     */
    public HttpMethodFilter(SafeHandleReporter reporter, SafeRequestStrategy strategy, HttpRequestMatcher matcher, HttpMethodProperties properties, HttpMethodHttpRequestHeaderChecker checker) {
        super(reporter, strategy, matcher);
        this.properties = properties;
        this.headerChecker = checker;
    }

    @Override
    public int getOrder() {
        return this.properties.getOrder();
    }

    @Override
    public boolean support(HttpServletRequest request) {
        return this.properties.isEnabled();
    }

    @Override
    public int getErrorCode() {
        return this.properties.getErrorCode();
    }

    /**
     * Check failures keep their message but get this handler attached; any other exception is
     * replaced by a generic SafeHandlerException, and its cause is lost.
     */
    @Override
    public void doHandleInternal(HttpServletRequest request, HttpServletResponse response) throws SafeHandlerException {
        // The support test is repeated here because it only reads the enabled flag, so a disabled
        // filter does nothing even if this method is called directly.
        if (this.support(request)) {
            try {
                this.logger.debug("请求方法检查器");
                this.logger.debug("配置参数：");
                this.logger.debug(this.properties.toString());
                // Any failure of the check ends this method by throwing; returning normally means
                // the method is allowed.
                this.headerChecker.check(request);
            } catch (SafeHandlerException e) {
                e.setHandler(this);
                throw e;
            } catch (Exception e) {
                throw new SafeHandlerException(this, "METHOD处理器未知异常");
            }
        }

    }
}
