/*
 * Gates requests through a decryption step. The handler applies only when it is enabled, the
 * request matches one of the configured URLs, and at least one registered decryptor accepts the
 * request. It then hands the request to the first such decryptor in list order. Order and error
 * code come from CryptoProperties. The same first-match lookup is rerun when building reports, so
 * each report names the decryptor class that was used. An IOException from decryption is rethrown
 * as SafeHandlerException.
 */
package cn.lorriren.safe.support.http.crypto;

import cn.lorriren.safe.AbstractSafeHandler;
import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandleReport.SafeHandleReportBuilder;
import cn.lorriren.safe.SafeHandleReporter;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.annotation.PropertiesType;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PropertiesType("请求数据加密检查器")
public class CryptoHandler extends AbstractSafeHandler {

	public final static String DECRYPT_FAILED_CODE = "200012";

	private final CryptoProperties properties;

	/**
	 * Decryptors are tried in list order, and the first whose support accepts the request is used,
	 * so list order decides precedence when several accept.
	 */
	private final List<RequestDecryptor> decryptors;

	public CryptoHandler(SafeHandleReporter reporter, SafeRequestStrategy safeRequestStrategy,
					HttpRequestMatcher httpRequestMatcher, List<RequestDecryptor> decryptors, CryptoProperties properties) {
		super(reporter, safeRequestStrategy, httpRequestMatcher);

		this.decryptors = decryptors;

		this.properties = properties;
	}

	@Override
	public int getOrder() {
		return properties.getOrder();
	}

	@Override
	public int getErrorCode() {
		return properties.getErrorCode();
	}

	/**
	 * All three conditions must hold; a disabled handler never looks at decryptors or URLs, and
	 * decryptors only see requests to the configured URLs.
	 */
	@Override
	public boolean support(HttpServletRequest request) {

		return properties.isEnabled() && matchesUrl(request) && hasDecryptor(request);
	}

	/**
	 * True when at least one decryptor accepts the request.
	 */
	protected boolean hasDecryptor(HttpServletRequest request) {

		return decryptors.stream()
						.filter(decryptor -> decryptor.support(request))
						.findFirst()
						.isPresent();
	}

	protected boolean matchesUrl(HttpServletRequest request) {

		return getRequestMatcher().match(properties.getUrls(), request);
	}

	@Override
	public void doHandleInternal(HttpServletRequest request, HttpServletResponse response) throws SafeHandlerException {
		// Rechecking support ensures that findDecryptor below finds a match; otherwise
		// Optional.get would throw NoSuchElementException.
		if(!support(request)) {
			return;
		}

		try {
			findDecryptor(request).decrypt(request);
		} catch (IOException e) {
			throw new SafeHandlerException(this, "解密失败。", e);
		}
	}

	/**
	 * Precondition: some decryptor supports the request. Because this reruns support, the answer
	 * depends on the request's state at call time, including after decryption has changed it.
	 */
	protected RequestDecryptor findDecryptor(HttpServletRequest request) {

		return decryptors.stream()
						.filter(decryptor -> decryptor.support(request))
						.findFirst()
						.get();
	}

	@Override
	protected void customizeReport(HttpServletRequest request, SafeHandleReportBuilder builder) {

		super.customizeReport(request, builder);

		// Produces a name such as "handlerName/JsonRequestDecryptor", joining this handler's name
		// with the chosen decryptor's simple class name.
		builder.handlerName(this.getName() + "/" + findDecryptor(request).getClass().getSimpleName());
	}

	@Override
	protected void customizeExceptionReport(HttpServletRequest request, SafeHandlerException exception, SafeHandleReportBuilder builder) {

		super.customizeExceptionReport(request, exception, builder);

		// These are two separate lookups; both resolve to the same first-match decryptor as long
		// as the request does not change between them.
		builder
						.extraDescription("采用的解密器：" + findDecryptor(request).getDescription())
						.handlerName(this.getName() + "/" + findDecryptor(request).getClass().getSimpleName());
	}
}
