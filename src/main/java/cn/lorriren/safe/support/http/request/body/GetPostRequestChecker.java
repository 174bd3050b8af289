/*
 * Checks GET and POST requests by matching their headers and then their parameters against the
 * given patterns. Any other method, and a null or empty pattern list, ends the check with no
 * error. The content-type checkers build on this class and narrow support() to POST.
 */
package cn.lorriren.safe.support.http.request.body;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.support.http.request.AbstractHttpRequestChecker;
import cn.lorriren.safe.support.http.request.HttpRequestInputChecker;
import cn.lorriren.safe.support.http.request.HttpRequestProperties;

import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpMethod;

/**
 * GET和POST方法的请求参数校验
 * */
public class GetPostRequestChecker extends AbstractHttpRequestChecker {
	
	public GetPostRequestChecker(HttpRequestMatcher httpRequestMatcher) {
		super(httpRequestMatcher);
	}

	@Override
	public boolean support(HttpServletRequest request) {
		// HttpMethod.resolve returns null for a method name it does not know, so such requests
		// compare unequal to both constants and are not supported.
		return HttpMethod.resolve(request.getMethod()) == HttpMethod.GET
				|| HttpMethod.resolve(request.getMethod()) == HttpMethod.POST
				;
	}

	@Override
	protected void doCheck(HttpServletRequest request, HttpRequestProperties properties, List<Pattern> patterns)
			throws SafeHandlerException {
		if (!this.support(request)) {
			return;
		}
		// With no patterns there is nothing to match, so the header and parameter checks are
		// skipped altogether.
		if (patterns == null || patterns.isEmpty()){
			return ;
		}
		
		HttpRequestInputChecker.checkHeaders(request, properties, patterns);
		HttpRequestInputChecker.checkParameters(request, patterns);
	}
}
