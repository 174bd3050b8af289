/*
 * Checks POST bodies whose Content-Type includes text/plain. The raw body is read first, and a
 * blank body ends the check. A body that parses as JSON is matched by JsonFilterValidator,
 * whatever the input-stream property says. With that property on, the raw body is then matched
 * against the patterns. Next it is canonicalized by XssCanonicalizer and matched again, so both
 * the encoded and the decoded form are tested. The first match throws SafeHandlerException, whose
 * message holds the matching text.
 */
package cn.lorriren.safe.support.http.request.body;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.support.http.request.HttpRequestProperties;
import cn.lorriren.safe.util.JsonFilterValidator;
import cn.lorriren.safe.util.RequestUtils;
import cn.lorriren.safe.util.UrlPatternMatcher;
import cn.lorriren.safe.util.XssCanonicalizer;

import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;

/**
 * RequestBody类型为Plain Object
 * */
public class PlainTextBodyChecker extends AbstractContentTypeChecker {
	
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	public PlainTextBodyChecker(HttpRequestMatcher httpRequestMatcher) {
		super(httpRequestMatcher);
		// Sets the order value 3, between 2 for JSON and 4 for multipart.
		super.setOrder(3);
	}

	@Override
	protected boolean matchesContentType(HttpServletRequest request) {
		return MediaType.parseMediaType(request.getContentType())
				.includes(MediaType.TEXT_PLAIN);
	}

	@Override
	protected void doCheckBody(HttpServletRequest request, HttpRequestProperties properties, List<Pattern> patterns)
			throws SafeHandlerException {
		if (!this.support(request)) {
			logger.debug("请求不支持内容（其它）过滤或输入流检查已关闭。");
			return;
		}
		
		String requestBodyString = RequestUtils.getRequestBody(request);
		
		logger.debug("原始内容（其它）：" + requestBodyString);
		
		if (StringUtils.isBlank(requestBodyString)) {
			logger.debug("原始内容（其它）为空。");
			return;
		}
		
		// 原始无转码校验
		// 1. json格式校验
		if (JsonFilterValidator.isValidJson(requestBodyString)) {
			// This runs before the input-stream test below, so JSON-shaped bodies are validated
			// even when that property is off.
			JsonFilterValidator.validateJson(requestBodyString, patterns);
		} 
		// 2. 是否开启输入流检查
		if (!properties.isInputstreamEnabled()) {
			logger.debug("未开启（isInputstreamEnabled）过滤。");
			return;
		}
		// 3. 是否符合黑名单
		if (UrlPatternMatcher.matchAnyPattern(patterns, requestBodyString)) {
			// The raw match comes before canonicalization, so a body that already matches is
			// rejected without being decoded.
			throw new SafeHandlerException(null, String.format("原始内容（%s）不允许", requestBodyString));
		}
		
		// 转码
		String canonicalized = XssCanonicalizer.canonicalize(requestBodyString, false);
		logger.debug("转码内容（其它）：" + canonicalized);
		
		// If canonicalization leaves only blank text, the second match is skipped and the request
		// passes.
		if (StringUtils.isBlank(canonicalized)) {
			logger.warn("转码后内容（其它）为空。");
			return;
		}
		
		// 转码后黑名单校验
		if (UrlPatternMatcher.matchAnyPattern(patterns, canonicalized)) {
			throw new SafeHandlerException(null, String.format("转码内容（%s）不允许", canonicalized));
		}
	}
}
