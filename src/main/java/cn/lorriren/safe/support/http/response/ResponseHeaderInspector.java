/*
 * When doHandleInternal runs, it logs the response header configuration at debug level and passes
 * the response to the injected checker, which does the actual header work. If the checker throws a
 * SafeHandlerException, this handler is attached to the exception and it is rethrown unchanged.
 * Filter order comes from the properties object, and the reported error code is always NONE.
 */
package cn.lorriren.safe.support.http.response;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.AbstractSafeHandler;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.annotation.PropertiesType;
import cn.lorriren.safe.autoconfigure.SafeErrorCode;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PropertiesType("响应标头检查器")
public class ResponseHeaderInspector extends AbstractSafeHandler {
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	private final ResponseHeaderPropertes headerProperties;
	private final ResponseHeaderChecker checker;

	public ResponseHeaderInspector(SafeHandleReporter reporter, SafeRequestStrategy strategy, HttpRequestMatcher matcher,
			ResponseHeaderPropertes propertes, ResponseHeaderChecker checker) {
		super(reporter, strategy, matcher);
		this.headerProperties = propertes;
		this.checker = checker;
	}

	@Override
	public int getOrder() {
		// Read from the properties on every call rather than copied at construction, so this
		// reflects the current configured order (default 500).
		return headerProperties.getOrder();
	}

	@Override
	public int getErrorCode() {
		return SafeErrorCode.NONE.getCode();
	}

	@Override
	public void doHandleInternal(HttpServletRequest request, HttpServletResponse response) throws SafeHandlerException {
		try {
			log.debug("响应标头检查器");
			log.debug("配置参数：");
			// Prints only the four header-option blocks that ResponseHeaderPropertes.toString
			// renders.
			log.debug(headerProperties.toString());
			this.checker.check(response);
		} catch (SafeHandlerException e) {
			// Records this handler on the exception before rethrowing, so whoever catches it can
			// tell which handler produced the failure.
			e.setHandler(this);
			throw e;
		}
	}

}
