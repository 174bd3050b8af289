/*
 * Servlet-level safe handler that rejects requests whose signature fails verification. support
 * lets a request through to checking only when the feature is enabled, the URI is not whitelisted,
 * the browser passes the version test and some checker accepts the request. doHandleInternal then
 * hands the request to the dispatcher and turns every failure into a SafeHandlerException bound to
 * this handler. The order and the error code come from the shared TamperProofProperties.
 */
package cn.lorriren.safe.support.tamperproof;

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
 * 防篡改处理器
 * 
 *
 */
@PropertiesType("防止篡改检查器")
public class TamperProofHandler extends AbstractSafeHandler {

	/**
	 * 日志对象
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * 检查调度器
	 */
	private final TamperProofDispatcher dispatcher;

	/**
	 * 防篡改配置参数
	 */
	private final TamperProofProperties properties;

	/**
	 * 构造器
	 * 
	 * @param handleReporter
	 *            安全处理事件记录器
	 * @param strategy
	 *            安全处理策略
	 * @param matcher
	 *            Http请求匹配器
	 * @param properties
	 *            防篡改配置参数
	 * @param dispatcher
	 *            检查调度器
	 */
	public TamperProofHandler(SafeHandleReporter handleReporter, SafeRequestStrategy strategy, HttpRequestMatcher matcher,
			TamperProofProperties properties, TamperProofDispatcher dispatcher) {
		super(handleReporter, strategy, matcher);
		this.dispatcher = dispatcher;
		this.properties = properties;
	}

	@Override
	public int getOrder() {
		// Taken from configuration, which defaults to 80.
		return properties.getOrder();
	}

	@Override
	public boolean support(HttpServletRequest request) {
		// Cheap checks run first; the dispatcher is consulted last, which also guarantees check
		// finds a checker.
		return properties.isEnabled() && !getRequestMatcher().match(properties.getTrustUri(), request)
				&& TamperProofUtils.isSupportedBrowser(request) && dispatcher.supports(request);
	}

	@Override
	public int getErrorCode() {
		return properties.getErrorCode();
	}

	@Override
	protected void doHandleInternal(HttpServletRequest request, HttpServletResponse response) throws SafeHandlerException {
		// Requests that support rejects pass silently, with no exception and no check.
		if (this.support(request)) {
			try {
				logger.debug("防篡改检查器");
				logger.debug("配置参数：");
				logger.debug(properties.toString());
				dispatcher.check(request);
			} catch (SafeHandlerException e) {
				// Checker exceptions are created with a null handler, so this handler is attached
				// before the exception is rethrown.
				e.setHandler(this);
				throw e;
			} catch (Exception e) {
				// Any other exception, such as a runtime error from the encryptor, is logged with
				// its stack trace and replaced by a generic error, so only the generic message is
				// passed on.
				logger.error(e.getMessage(), e);
				throw new SafeHandlerException(this, "系统错误。");
			}
		}
	}

}
