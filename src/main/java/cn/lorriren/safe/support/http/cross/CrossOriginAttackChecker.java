/*
 * Wires the cross-origin header check into the safe-handler chain: while enabled, each request is
 * passed to the injected CrossOriginHttpRequestHeaderChecker. Order and error code come from
 * CrossOriginProperties. A SafeHandlerException from the checker, which CrossOriginRequestChecker
 * creates with no handler, is given this handler before being rethrown. Any other Exception is
 * wrapped in a new SafeHandlerException that names this handler.
 */
package cn.lorriren.safe.support.http.cross;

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
 * 防Cross-Site Request Forgery（CSRF）攻击
 *
 */
@PropertiesType("跨域攻击检查器")
public class CrossOriginAttackChecker extends AbstractSafeHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final CrossOriginProperties properties;
    private final CrossOriginHttpRequestHeaderChecker checker;

    public CrossOriginAttackChecker(SafeHandleReporter safeHandleReporter, SafeRequestStrategy safeRequestStrategy, HttpRequestMatcher safeUriMatcher, CrossOriginProperties properties, CrossOriginHttpRequestHeaderChecker checker) {
        super(safeHandleReporter, safeRequestStrategy, safeUriMatcher);
        this.properties = properties;
        this.checker = checker;
    }

    @Override
    public int getOrder() {
        return this.properties.getOrder();
    }

    @Override
    public boolean support(HttpServletRequest request) {
        // Supported for every request while enabled; the request is not inspected here.
        return properties.isEnabled();
    }

    @Override
    public int getErrorCode() {
        return properties.getErrorCode();
    }

    @Override
    public void doHandleInternal(HttpServletRequest request, HttpServletResponse response) throws SafeHandlerException {
        if(support(request)) {
            try {
                logger.debug("跨域攻击检查器");
                logger.debug("配置参数：");
                logger.debug(properties.toString());
                checker.check(request);
            } catch (SafeHandlerException e) {
                e.setHandler(this);
                throw e;
            } catch (Exception e) {
                throw new SafeHandlerException(this, "跨域处理器未知异常", e);
            } finally {
            }
        }

    }

}
