/*
 * Checker for URL-encoded form bodies whose body check does nothing, because those fields reach
 * the servlet as request parameters. It reports order 1 for the executor's sorting.
 */
package cn.lorriren.safe.support.http.request.body;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.support.http.request.HttpRequestProperties;

import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.MediaType;

/**
 * RequestBody类型为application/x-www-form-urlencoded，表单字段即请求参数
 * */
public class FormBodyHttpRequestChecker extends AbstractContentTypeChecker {

	public FormBodyHttpRequestChecker(HttpRequestMatcher matcher) {
		super(matcher);
		// Order 1 runs this before the JSON checker.
		super.setOrder(1);
	}

	@Override
	protected boolean matchesContentType(HttpServletRequest request) {
		// Media type parameters are ignored, so "application/x-www-form-urlencoded; charset=UTF-8"
		// also matches.
		return MediaType.parseMediaType(request.getContentType()).includes(MediaType.APPLICATION_FORM_URLENCODED);
	}

	@Override
	protected void doCheckBody(HttpServletRequest request, HttpRequestProperties properties, List<Pattern> patterns) {
		// 表单字段已作为参数检查
	}
}
