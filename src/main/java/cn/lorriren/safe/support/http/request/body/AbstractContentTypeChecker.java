/*
 * Base class for POST request checkers that are chosen by Content-Type. support() requires a
 * non-blank Content-Type, the POST method and a subclass-specific media-type match. doCheck()
 * re-tests support, checks headers and parameters against the patterns through
 * HttpRequestInputChecker, and then hands the body to the subclass's doCheckBody.
 */
package cn.lorriren.safe.support.http.request.body;

import cn.lorriren.safe.HttpRequestMatcher;
import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.support.http.request.HttpRequestInputChecker;
import cn.lorriren.safe.support.http.request.HttpRequestProperties;

import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public abstract class AbstractContentTypeChecker extends GetPostRequestChecker {
	
	/**
	 * getClass() returns the runtime subclass, so these debug lines are logged under the concrete
	 * checker's name.
	 */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	public AbstractContentTypeChecker(HttpRequestMatcher matcher) {
		super(matcher);
	}
	
	@Override
	public boolean support(HttpServletRequest request) {
		// The blank test comes first, so matchesContentType is reached only with a non-null,
		// non-blank Content-Type; subclasses parse that value with MediaType.parseMediaType.
		return StringUtils.isNotBlank(request.getContentType()) 
				&& HttpMethod.resolve(request.getMethod()) == HttpMethod.POST 
				&& matchesContentType(request);
	}
	
	/**
	 * Runs only after support() has already confirmed a non-blank Content-Type and the POST
	 * method, so implementations may parse the header directly.
	 */
	protected abstract boolean matchesContentType(HttpServletRequest request);
	
	@Override
	protected void doCheck(HttpServletRequest request, HttpRequestProperties properties, List<Pattern> patterns)
			throws SafeHandlerException {
		
		// Unlike the parent, headers and parameters are checked even when the pattern list is
		// empty; only the body step is left to doCheckBody.
		if (!this.support(request)) {
			logger.debug("请求不支持内容（其它）过滤或输入流检查已关闭。");
			return;
		}
		
		HttpRequestInputChecker.checkHeaders(request, properties, patterns);
		HttpRequestInputChecker.checkParameters(request, patterns);
			
		this.doCheckBody(request, properties, patterns);
		
	}
	
	/**
	 * Called only after the header and parameter checks have returned without throwing, so a body
	 * check never runs for a request those checks rejected.
	 */
	protected abstract void doCheckBody(HttpServletRequest request, HttpRequestProperties properties, List<Pattern> patterns);
	
}
