/*
 * Checks POST bodies whose Content-Type includes application/json. Headers and parameters are
 * checked first by the parent class. The body is then read through RequestUtils, and a blank body
 * ends the check. A body that parses as JSON is matched against the patterns by
 * JsonFilterValidator, and a body that does not parse is only logged.
 */
package cn.lorriren.safe.support.http.request.body;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.support.http.request.HttpRequestProperties;
import cn.lorriren.safe.util.JsonFilterValidator;
import cn.lorriren.safe.util.RequestUtils;

import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;

/**
 * RequestBody类型为JsonObject
 * */
public class JsonBodyChecker extends AbstractContentTypeChecker {
	
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	public JsonBodyChecker(HttpRequestMatcher matcher) {
		super(matcher);
		// Sets the order value 2; the plain-text checker uses 3 and the multipart checker uses 4.
		super.setOrder(2);
	}

	@Override
	protected boolean matchesContentType(HttpServletRequest request) {
		return MediaType.parseMediaType(request.getContentType()).includes(MediaType.APPLICATION_JSON);
	}

	
	@Override
	protected void doCheckBody(HttpServletRequest request, HttpRequestProperties properties, List<Pattern> patterns) throws SafeHandlerException {
		// Re-tests support so that a direct call with an unsupported request returns instead of
		// reading the body.
		if (!this.support(request)) {
			logger.warn("请求不支持内容（JSON）过滤或输入流检查已关闭。");
			return;
		}
		
		// 原始校验内容
		String requestBody = RequestUtils.getRequestBody(request);
		
		// An empty or whitespace-only body is logged and the method returns; no exception is
		// thrown.
		if (StringUtils.isBlank(requestBody)) {
			logger.warn("内容（JSON）为空。");
			return;
		}
		
		// 进行json规则校验（json格式规范、黑名单）
		if (JsonFilterValidator.isValidJson(requestBody)) {
			// Only a body that parses as JSON reaches the pattern check; other bodies go to the
			// else branch, where they are logged and no pattern check runs here.
			JsonFilterValidator.validateJson(requestBody, patterns);
		} else {
			logger.warn("内容不是有效JSON格式。");
		}
	}
}
