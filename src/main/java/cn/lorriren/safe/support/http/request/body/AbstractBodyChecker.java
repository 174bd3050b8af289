/*
 * Base for checkers that apply only to POST requests with a non-blank content type that the
 * subclass accepts.
 */
package cn.lorriren.safe.support.http.request.body;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.support.http.request.AbstractHttpRequestChecker;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;

/**
 * Base for POST body checkers chosen by content type, with their own doCheck.
 */
public abstract class AbstractBodyChecker extends AbstractHttpRequestChecker {

	public AbstractBodyChecker(HttpRequestMatcher matcher) {
		super(matcher);
	}

	@Override
	public boolean support(HttpServletRequest request) {
		// The blank check comes first, so matchesContentType never parses an empty header. Unknown
		// methods resolve to null and are not supported.
		return StringUtils.isNotBlank(request.getContentType())
				&& HttpMethod.resolve(request.getMethod()) == HttpMethod.POST
				&& matchesContentType(request);
	}

	protected abstract boolean matchesContentType(HttpServletRequest request);
}
