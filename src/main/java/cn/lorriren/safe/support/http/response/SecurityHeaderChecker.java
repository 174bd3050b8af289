/*
 * Adds up to five response headers: X-FRAME-OPTIONS, X-XSS-Protection, X-Content-Type-Options,
 * X-Download-Options and Server. Each is added only when its option group in the injected
 * properties is enabled, and it takes that group's configured value. Each added header is logged
 * at debug level. The headers go through addHeader, so a header of the same name that is already
 * set stays, and the new value is added beside it.
 */
package cn.lorriren.safe.support.http.response;

import cn.lorriren.safe.SafeHandlerException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Security安全头
 * */
public class SecurityHeaderChecker implements ResponseHeaderChecker {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Read on each call to check(), so every response gets headers from the options as they stand
	 * at that moment.
	 */
	private final ResponseHeaderPropertes properties;
	
	public SecurityHeaderChecker(ResponseHeaderPropertes properties) {
		this.properties = properties;
	}

	@Override
	public void check(HttpServletResponse response) throws SafeHandlerException {

		if (properties.getFrameOptions().isEnabled()) {

			// HTTP header names are case-insensitive, so this all-capitals spelling names the same
			// header as X-Frame-Options.
			String headerName = "X-FRAME-OPTIONS";
			String headerValue = properties.getFrameOptions().getValue();
			response.addHeader(headerName, headerValue);
			
			logger.debug(String.format("Response响应头%s已修改为%s", headerName, headerValue));
		}

		if (properties.getXssProtectionPropertes().isEnabled()) {

			String headerName = "X-XSS-Protection";
			String headerValue = properties.getXssProtectionPropertes().getValue();
			response.addHeader(headerName, headerValue);
			
			logger.debug(String.format("Response响应头%s已修改为%s", headerName, headerValue));
		}
		
		if (properties.getContentTypeOptions().isEnabled()) {
			
			String headerName = "X-Content-Type-Options";
			String headerValue = properties.getContentTypeOptions().getValue();
			response.addHeader(headerName, headerValue);
			
			logger.debug(String.format("Response响应头%s已修改为%s", headerName, headerValue));
		}

		if (properties.getDownloadOptions().isEnabled()) {

			String headerName = "X-Download-Options";
			String headerValue = properties.getDownloadOptions().getValue();
			response.addHeader(headerName, headerValue);
			
			logger.debug(String.format("Response响应头%s已修改为%s", headerName, headerValue));
		}
		
		if (properties.getServer().isEnabled()) {

			String headerName = "Server";
			String headerValue = properties.getServer().getValue();
			// Like the other headers, Server is added rather than set, so a Server value already
			// on the response is not replaced.
			response.addHeader(headerName, headerValue);
			
			logger.debug(String.format("Response响应头%s已修改为%s", headerName, headerValue));
		}
	}

}
