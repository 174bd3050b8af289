/*
 * Runs the header checker as one handler in the safe handling chain, taking its order, enablement
 * and error code from HttpRequestHeaderProperties. doHandleInternal does nothing unless the
 * handler is enabled. When enabled, it logs the configuration and calls checker.check, then
 * attaches itself to any SafeHandlerException so the failure is reported against this handler.
 */
package cn.lorriren.safe.support.http.header;

import cn.lorriren.safe.AbstractSafeHandler;
import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.annotation.PropertiesType;
import cn.lorriren.safe.support.http.HttpRequestHeaderChecker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PropertiesType("请求标头检查器")
public class HttpRequestHeaderHandler extends AbstractSafeHandler {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final HttpRequestHeaderProperties properties;

    private final HttpRequestHeaderChecker checker;

    public HttpRequestHeaderHandler(SafeHandleReporter reporter, SafeRequestStrategy strategy,
                                    HttpRequestMatcher matcher, HttpRequestHeaderProperties properties, HttpRequestHeaderChecker checker) {

        super(reporter, strategy, matcher);
        this.properties = properties;
        this.checker = checker;
    }

    @Override
    public int getOrder() {
        return properties.getOrder();
    }

    /**
     * The request is not consulted; the enabled flag alone decides.
     */
    @Override
    public boolean support(HttpServletRequest request) {
        return properties.isEnabled();
    }

    @Override
    public int getErrorCode() {
        return properties.getErrorCode();
    }

    @Override
    public void doHandleInternal(HttpServletRequest request, HttpServletResponse response) throws SafeHandlerException {
        // Repeats the support test, so a disabled handler never runs the checker whatever the
        // caller tested first.
        if (this.support(request)) {
            try {
                logger.debug("请求标头检查器");
                logger.debug("配置参数：");
                logger.debug(properties.toString());
                checker.check(request);
            } catch (SafeHandlerException ex) {
                // The checker throws with a null handler; setting it here ties the error to this
                // handler before it is rethrown.
                ex.setHandler(this);
                throw ex;
            } catch (Exception e) {
                throw new SafeHandlerException(this, "METHOD处理器未知异常");
            } finally {


            }
        }

    }

}
