/*
 * Checks multipart/form-data requests. The checker goes on only when support() passes and the
 * multipart property is enabled. It then uses the injected MultipartResolver to resolve the
 * request. If that yields a request and there are patterns, it matches the original request's
 * headers, each uploaded file's original name, and the resolved request's parameters. Each failed
 * precondition returns without an error.
 */
package cn.lorriren.safe.support.http.request.body;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.support.http.request.HttpRequestInputChecker;
import cn.lorriren.safe.support.http.request.HttpRequestProperties;

import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartResolver;

/**
 * RequestBody类型为MultipartFormData
 * */
public class MultipartBodyChecker extends AbstractBodyChecker {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Supplied by the constructor; used to turn the raw request into a
	 * MultipartHttpServletRequest, so the file parts can be read.
	 */
	private final MultipartResolver multipartResolver;
	
	public MultipartBodyChecker(HttpRequestMatcher matcher, MultipartResolver multipartResolver) {
		super(matcher);
		this.multipartResolver = multipartResolver;
		// Sets the order value 4, after 2 for JSON and 3 for plain text.
		super.setOrder(4);
	}

	@Override
	public boolean matchesContentType(HttpServletRequest request) {
		// For example, "multipart/form-data; boundary=abc" parses to multipart/form-data and
		// matches.
		return MediaType.parseMediaType(request.getContentType()).includes(MediaType.MULTIPART_FORM_DATA);
	}

	@Override
	protected void doCheck(HttpServletRequest request, HttpRequestProperties properties, List<Pattern> patterns)
			throws SafeHandlerException {
		
		if (!this.support(request)) {
			logger.debug("请求不支持内容（MultipartFormData）过滤或文件上传检查跳过。");
			return;
		}
		// When the property is off, the whole check is skipped, headers included, not only the
		// file part.
		if (!properties.isMultipartEnabled()) {
			logger.debug("未开启（isMultipartEnabled）过滤。");
			return;
		}
		
		// 原始对象内容
		MultipartHttpServletRequest multipartRequest = multipartResolver.resolveMultipart(request);
		
		// A null resolution ends the check before any pattern is matched.
		if (multipartRequest == null) {
			return;
		}
		// This test comes after resolveMultipart, so the request is still resolved when the
		// pattern list is null or empty.
		if (patterns == null || patterns.isEmpty()) {
			return;
		}
		
		HttpRequestInputChecker.checkHeaders(request, properties, patterns);
		// The uploaded files' original names and the parameters of the resolved request are both
		// matched; the headers come from the original request.
		HttpRequestInputChecker.checkFileNames(multipartRequest.getMultiFileMap().values().stream()
				.flatMap(List::stream).map(MultipartFile::getOriginalFilename).iterator(), patterns);
		// Uses the resolved request, so its parameters are the ones checked here.
		HttpRequestInputChecker.checkParameters(multipartRequest, patterns);
	}

}
