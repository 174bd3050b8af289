package cn.lorriren.safe.support.http.response.header;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.annotation.SafeRegexp;

import com.alibaba.fastjson.JSON;

import org.springframework.util.StringUtils;

/**
 * Error-response settings. There is no no-arg constructor, so each instance must be created with
 * an error code and an HTTP status. For example, (APP_BAD_REQUEST code, 400) is used for the
 * global and 4xx blocks.
 */
public class ResponseHeaderErrorPropertes {
	@PropertiesField("启用")
	private boolean enabled = false;
	@PropertiesField("错误码")
	private int errorCode;
	@PropertiesField("自定义错误响应码")
	private int statusCode;
	/**
	 * If an error page is set, it must start with "/".
	 */
	@SafeRegexp(regexp = "^/\\S*", message = "错误页面是URI地址，以/开头")
	@PropertiesField("自定义错误页面")
	private String errorPage;

	/**
	 * This field has no initializer, so it starts false like errorpoint.
	 */
	@PropertiesField("返回自定义错误码")
	private boolean codepoint;
	@PropertiesField("返回自定义错误信息")
	private boolean errorpoint = false;

	public ResponseHeaderErrorPropertes(int errorCode, int statusCode) {
		this.errorCode = errorCode;
		this.statusCode = statusCode;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return the errorCode
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * @param errorCode the errorCode to set
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * @return the statusCode
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @param statusCode the statusCode to set
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @return the errorPage
	 */
	public String getErrorPage() {
		// Null or whitespace-only values come back as "", never null, so callers can test
		// isEmpty() instead of checking for null.
		return StringUtils.hasText(errorPage) ? new String(errorPage) : new String("");
	}

	/**
	 * @param errorPage the errorPage to set
	 */
	public void setErrorPage(String errorPage) {
		this.errorPage = errorPage;
	}

	/**
	 * @return the codepoint
	 */
	public boolean isCodepoint() {
		return codepoint;
	}

	/**
	 * @param codepoint the codepoint to set
	 */
	public void setCodepoint(boolean codepoint) {
		this.codepoint = codepoint;
	}

	/**
	 * @return the errorpoint
	 */
	public boolean isErrorpoint() {
		return errorpoint;
	}

	/**
	 * @param errorpoint the errorpoint to set
	 */
	public void setErrorpoint(boolean errorpoint) {
		this.errorpoint = errorpoint;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("配置参数：" + System.lineSeparator());
		buffer.append("enabled（启用）：" + isEnabled() + System.lineSeparator());
		buffer.append("errorCode（错误码）：" + getErrorCode() + System.lineSeparator());
		buffer.append("statusCode（自定义错误响应码）：" + getStatusCode() + System.lineSeparator());
		buffer.append("codepoint（返回自定义错误码）：" + isCodepoint() + System.lineSeparator());
		buffer.append("errorpoint（返回自定义错误信息）：" + isErrorpoint() + System.lineSeparator());
		buffer.append("page（自定义错误页面）：" + getErrorPage() + System.lineSeparator());
		return buffer.toString();
	}

	/**
	 * Serializes through the getters, so a missing errorPage is written as "" and not as null.
	 */
	public String toJson() {
		return JSON.toJSONString(this);
	}

}
