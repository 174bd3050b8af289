/*
 * Runs the Host check as one handler in the safe handling chain, taking its order, enablement and
 * error code from HostProperties. When enabled, doHandleInternal logs the configuration and calls
 * the Host checker. It then tags any SafeHandlerException with this handler before rethrowing it.
 */
package cn.lorriren.safe.support.http.host;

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

@PropertiesType("请求主机检查器")
public class HostRequestHandler extends AbstractSafeHandler {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final HostProperties properties;

    private final HostHttpRequestHeaderChecker checker;

    public HostRequestHandler(SafeHandleReporter reporter, SafeRequestStrategy strategy,
                              HttpRequestMatcher matcher, HostProperties properties, HostHttpRequestHeaderChecker checker) {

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
        // Tests support again, so a disabled handler never runs the checker.
        if (this.support(request)) {
            try {

                logger.debug("请求主机检查器");
                logger.debug("配置参数：");
                logger.debug(properties.toString());
                checker.check(request);
            } catch (SafeHandlerException ex) {
                // The checker throws with a null handler; attaching this one identifies which
                // handler failed.
                ex.setHandler(this);
                throw ex;
            } catch (Exception e) {
                throw new SafeHandlerException(this, "HOST处理器未知异常");
            } finally {


            }
        }

    }
}
