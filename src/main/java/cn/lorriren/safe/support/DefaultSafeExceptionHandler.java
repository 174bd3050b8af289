/*
 * Turns a SafeHandlerException into an error response shaped by the global error settings in
 * SafeProperties. It builds a parameter map that always holds MESSAGE=REQUEST_ERROR. Depending on
 * the settings, it also adds the error code and the handler name and message, and copies each of
 * these into response headers. AJAX requests receive the map as a JSON body. Other requests are
 * redirected to the configured error page with the map appended as a query string, or receive the
 * JSON body directly when no page is set.
 */
package cn.lorriren.safe.support;

import cn.lorriren.safe.SafeHandlerException;
import cn.lorriren.safe.SafeExceptionHandler;
import cn.lorriren.safe.autoconfigure.SafeProperties;
import cn.lorriren.safe.util.RequestUtils;
import cn.lorriren.safe.support.http.response.header.ResponseHeaderErrorPropertes;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认的异常处理器
 *
 */
public class DefaultSafeExceptionHandler implements SafeExceptionHandler {
	private final Logger LOGGER = LoggerFactory.getLogger(getClass());

	private SafeProperties properties;

	public DefaultSafeExceptionHandler(SafeProperties properties) {
		this.properties = properties;
	}

	/* (non-Javadoc)
	 * @see cn.lorriren.safe.SafeExceptionHandler#handle(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, cn.lorriren.safe.SafeHandlerException)
	 */
	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, SafeHandlerException e) {
		// The encoding is set before any writer is obtained, so the body text is encoded as UTF-8.
		response.setCharacterEncoding("UTF-8");
		writeErrorResponse(request, response, e);
	}

	/**
	 * 向用户响应异常请求
	 *
	 * @param e
	 */
	protected void writeErrorResponse(HttpServletRequest request, HttpServletResponse response, SafeHandlerException e) {
		ResponseHeaderErrorPropertes globalError = properties.getResponseHeader().getErrorglobal();
		LOGGER.debug("全局异常拦截配置："+properties.getResponseHeader().getErrorglobal().toJson());
		// codepoint controls whether the error code is exposed, and errorpoint controls whether
		// the handler name and message are exposed.
		boolean  errorcode = globalError.isCodepoint();
		boolean  errormessage = globalError.isErrorpoint();
		String errorPage = globalError.getErrorPage();
		Map<String,String> params = new HashMap();
		//如果配置异常码打印，那么输出一个异常代码到响应标签，方便客户端调用。
		params.put("MESSAGE", "REQUEST_ERROR");
		if (errorcode) {
			params.put("SAFE_MODULE_ERROR_CODE", String.valueOf(e.getErrorCode()));
			response.setHeader("SAFE_MODULE_ERROR_CODE", String.valueOf(e.getErrorCode()));
		}
		if (errormessage) {
			params.put("SAFE_MODULE_ERROR_HANDLER", e.getHandlerName());
			params.put("SAFE_MODULE_ERROR_MESSAGE", e.getMessage());
			response.setHeader("SAFE_MODULE_ERROR_HANDLER", e.getHandlerName());
			response.setHeader("SAFE_MODULE_ERROR_MESSAGE", e.getMessage());
		}
		String type = "x-requested-with"; // 为AJAX请求
		// The servlet API treats header names case-insensitively, so this lowercase name finds
		// X-Requested-With, and the value comparison also ignores case.
		if (request.getHeader(type) != null && "XMLHttpRequest".equalsIgnoreCase(request.getHeader(type))) {
			response.setContentType("application/json; charset=UTF-8");
			response.setCharacterEncoding("UTF-8");
			// The status, content type and encoding are set before the writer is fetched, because
			// they cannot change once the body has been committed.
			response.setStatus(globalError.getStatusCode());
			PrintWriter out = null;
			try {
				out = response.getWriter();
				out.write(JSON.toJSONString(params));
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				out.flush();
				out.close();
			}
		} else { // 重定向到页面提示客户端.
			// On the redirect path, sendRedirect later replaces this status with its own redirect
			// status, so the configured status only reaches clients that receive the JSON
			// fallback.
			response.setStatus(globalError.getStatusCode());
			response.setContentType("text/html;charset=UTF-8");
			response.setCharacterEncoding("UTF-8");
			if(StringUtils.isNotBlank(errorPage)) {
				try {
					response.sendRedirect(errorPage + RequestUtils.toQueryString(params));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else {
				// With no error page configured, non-AJAX clients get the same JSON map as AJAX
				// clients.
				RequestUtils.writeResponse(response, JSON.toJSONString(params));
			}
		}
	}

}
