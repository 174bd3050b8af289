/*
 * Limits the parameter checks of GetPostRequestChecker to GET requests. Any other method,
 * including unknown ones that resolve to null, is not supported by this checker.
 */
package cn.lorriren.safe.support.http.request.body;

import cn.lorriren.safe.HttpRequestMatcher;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpMethod;

/**
 * GET方法的请求参数校验，POST请求交给按内容类型的检查器
 */
public class QueryHttpRequestChecker extends GetPostRequestChecker {

	public QueryHttpRequestChecker(HttpRequestMatcher httpRequestMatcher) {
		super(httpRequestMatcher);
	}

	@Override
	public boolean support(HttpServletRequest request) {
		return HttpMethod.resolve(request.getMethod()) == HttpMethod.GET;
	}
}
