/*
 * Adapts servlet requests and responses for the safety handlers. wrap reuses an existing
 * SafeHttpRequestWrapper or SafeErrorResponse, creates one otherwise, and pairs the two in a
 * SafeRequestContext. The other methods act on the wrapper found through
 * SafeRequestStrategy.getSafeHttpRequest: they set parameters, the query string or the stream
 * holder, reset the wrapper, or copy the original body.
 */
package cn.lorriren.safe.support;

import cn.lorriren.safe.SafeRequestContext;
import cn.lorriren.safe.CachedServletInputStream;
import cn.lorriren.safe.SafeErrorResponse;
import cn.lorriren.safe.SafeHttpRequestWrapper;
import cn.lorriren.safe.SafeRequestStrategy;
import cn.lorriren.safe.autoconfigure.SafeProperties;
import cn.lorriren.safe.StreamHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.springframework.util.ClassUtils;

/**
 * 默认请求策略
 *
 */
public class DefaultSafeRequestStrategy implements SafeRequestStrategy {

	private final SafeProperties properties;
	/**
	 * Passed unchanged to the wrapper's copyOriginalInputStream.
	 */
	private final boolean  bufferOriginal;
	
	public DefaultSafeRequestStrategy(SafeProperties properties, boolean bufferOriginal) {
		super();
		this.properties = properties;
		this.bufferOriginal = bufferOriginal;
	}

	@Override
	public SafeRequestContext wrap(HttpServletRequest request, HttpServletResponse response) {
		SafeHttpRequestWrapper httpRequestWrapper = null;
		// isAssignableFrom also accepts subclasses, so a request that was already wrapped keeps
		// its existing wrapper instead of being wrapped a second time.
		if (SafeHttpRequestWrapper.class.isAssignableFrom(request.getClass())) {
			httpRequestWrapper = (SafeHttpRequestWrapper) request;
		} else {
			httpRequestWrapper = new SafeHttpRequestWrapper(request);
		}
		SafeErrorResponse httpResponseWrapper = null;
		if (SafeErrorResponse.class.isAssignableFrom(response.getClass())) {
			httpResponseWrapper = (SafeErrorResponse) response;
		} else {
			// The new response wrapper is built from the original request and the response-header
			// settings, and its last argument is null.
			httpResponseWrapper = new SafeErrorResponse(request, response, properties.getResponseHeader(), null);
		}
		return new SafeRequestContext(httpRequestWrapper, httpResponseWrapper);
	}

	@Override
	public void reset(Part part, InputStream inputStream) {
		// 不使用Multipart
	}

	@Override
	public void reset(HttpServletRequest request) {
		SafeRequestStrategy.getSafeHttpRequest(request).ifPresent(f -> f.reset());
	}
	
	public static void resetStream(InputStream inputStream) throws IOException {
		// Only a CachedServletInputStream is reset; any other stream stays at its current
		// position.
		if(ClassUtils.isAssignable(CachedServletInputStream.class, inputStream.getClass())) {
			((CachedServletInputStream)inputStream).reset();
		}
	}



	@Override
	public void setStreamHolder(HttpServletRequest request, StreamHolder streamHolder) {
		// A request that is not a SafeHttpRequestWrapper ignores the holder.
		boolean assignable = ClassUtils.isAssignable(SafeHttpRequestWrapper.class, request.getClass());
		if(assignable) {
			((SafeHttpRequestWrapper)request).setStreamHolder(streamHolder);
		}
	}

	@Override
	public void setParamters(HttpServletRequest request, Map<String, List<String>> paramters) {
		// Null values are ignored, so the wrapper keeps its current parameters. The same rule
		// applies to setQueryString below.
		if(paramters != null) {
			SafeRequestStrategy.getSafeHttpRequest(request).ifPresent(f -> f.setParameters(paramters));
		}
	}

	@Override
	public void setQueryString(HttpServletRequest request, String queryString) {
		if(queryString != null) {
			SafeRequestStrategy.getSafeHttpRequest(request).ifPresent(f -> f.setQueryString(queryString));
		}
	}

	@Override
	public void copyOriginalInputStream(HttpServletRequest request) {
		// Requires that the request was wrapped, for example by wrap; otherwise get() throws
		// NoSuchElementException.
		SafeHttpRequestWrapper  requestWrapper = (SafeHttpRequestWrapper) SafeRequestStrategy.getSafeHttpRequest(request).get();
		// Copying happens only while no stream holder is set, and parameters are copied before the
		// body is copied.
		if(requestWrapper.getStreamHolder() == null) {
			try {
				requestWrapper.copyParameters();
				requestWrapper.copyOriginalInputStream(bufferOriginal);
			} catch (IOException e) {
				// An IOException is printed and swallowed, so request processing continues.
				e.printStackTrace();
			}
		}
	}
	
	
}
