/*
 * Holds the configuration for the response header handler. It covers filter order, a URI
 * whitelist, three error-response blocks (global, 4XX, 5XX), cookie settings, the server name, and
 * four security-header options. Every nested section is created with defaults, so a section
 * missing from configuration is never null. @Min/@Max bound the order, @SafeRegexp requires
 * whitelist entries to start with "/", and @Valid cascades validation into each nested object.
 * toString renders only the four security-header blocks and is what ResponseHeaderInspector logs
 * at debug level.
 */
package cn.lorriren.safe.support.http.response;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.annotation.SafeRegexp;
import cn.lorriren.safe.autoconfigure.SafeErrorCode;
import cn.lorriren.safe.support.http.response.header.ResponseHeaderErrorPropertes;
import cn.lorriren.safe.support.http.response.header.ResponseHeaderServerPropertes;
import cn.lorriren.safe.support.http.response.header.ResponseHeaderXContentTypeOptionsPropertes;
import cn.lorriren.safe.support.http.response.header.ResponseHeaderXDownloadOptionsPropertes;
import cn.lorriren.safe.support.http.response.header.ResponseHeaderXFrameOptionsPropertes;
import cn.lorriren.safe.support.http.response.header.ResponseHeaderXXSSProtectionPropertes;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

public class ResponseHeaderPropertes {
	@PropertiesField("过滤器顺序")
	@Min(0)
	@Max(65536)
	private int order = 500;
	// URI白名单，放行
	@SafeRegexp(regexp = "^/\\S*", message = "跨越白名单列表必须是URI格式")
	@PropertiesField("允许跳过安全拦截的URI白名单列表")
	public List<String> trustUri = new ArrayList<>();
	// 全局异常配置
	@Valid
	@PropertiesField("全局异常过滤器配置")
	private ResponseHeaderErrorPropertes errorglobal = new ResponseHeaderErrorPropertes(
			SafeErrorCode.APP_BAD_REQUEST.getCode(), 400);
	// 4XX异常配置
	@Valid
	@PropertiesField("4XX异常过滤器配置")
	private ResponseHeaderErrorPropertes error4xx = new ResponseHeaderErrorPropertes(
			SafeErrorCode.APP_BAD_REQUEST.getCode(), 400);
	// 5XX异常配置
	@Valid
	@PropertiesField("5XX异常过滤器配置")
	private ResponseHeaderErrorPropertes error5xx = new ResponseHeaderErrorPropertes(
			SafeErrorCode.SERVER_ERROR.getCode(), 500);

	// cookie配置
	@Valid
	@PropertiesField("Cookie存储安全")
	private CookieProperties cookie = new CookieProperties();

	// SERVER名
	@Valid
	@PropertiesField("服务器类型名称过滤器配置")
	private ResponseHeaderServerPropertes server = new ResponseHeaderServerPropertes();

	/**
	 * The nested default is disabled with value "sameorigin"; allowed values are sameorigin, deny
	 * and allow-from, compared ignoring case.
	 */
	@Valid
	@PropertiesField("点击劫持防护")
	private ResponseHeaderXFrameOptionsPropertes frameOptions = new ResponseHeaderXFrameOptionsPropertes();

	/**
	 * The nested default is disabled with value "1; mode=block"; "0" and "1" are also accepted.
	 */
	@Valid
	@PropertiesField("XSS Auditor防护")
	private ResponseHeaderXXSSProtectionPropertes xssProtectionPropertes = new ResponseHeaderXXSSProtectionPropertes();

	/**
	 * The nested default is disabled with "nosniff", which is the only non-empty value accepted.
	 */
	@Valid
	@PropertiesField("MIME嗅探防护")
	private ResponseHeaderXContentTypeOptionsPropertes contentTypeOptions = new ResponseHeaderXContentTypeOptionsPropertes();

	/**
	 * The nested default is disabled with "noopen", which is the only non-empty value accepted.
	 */
	@Valid
	@PropertiesField("文件自动运行防护")
	private ResponseHeaderXDownloadOptionsPropertes downloadOptions = new ResponseHeaderXDownloadOptionsPropertes();

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public List<String> getTrustUri() {
		return trustUri;
	}

	public void setTrustUri(List<String> trustUri) {
		this.trustUri = trustUri;
	}

	/**
	 * @return the errorglobal
	 */
	public ResponseHeaderErrorPropertes getErrorglobal() {
		return errorglobal;
	}

	/**
	 * @param errorglobal the errorglobal to set
	 */
	public void setErrorglobal(ResponseHeaderErrorPropertes errorglobal) {
		// Replacing the object discards the constructor defaults (APP_BAD_REQUEST code, status
		// 400) unless the new instance supplies its own.
		this.errorglobal = errorglobal;
	}

	/**
	 * @return the error4xx
	 */
	public ResponseHeaderErrorPropertes getError4xx() {
		return error4xx;
	}

	/**
	 * @param error4xx the error4xx to set
	 */
	public void setError4xx(ResponseHeaderErrorPropertes error4xx) {
		this.error4xx = error4xx;
	}

	/**
	 * @return the error5xx
	 */
	public ResponseHeaderErrorPropertes getError5xx() {
		return error5xx;
	}

	/**
	 * @param error5xx the error5xx to set
	 */
	public void setError5xx(ResponseHeaderErrorPropertes error5xx) {
		// The default instance differs from the 4XX one: it uses SERVER_ERROR and status 500.
		this.error5xx = error5xx;
	}

	/**
	 * @return the server
	 */
	public ResponseHeaderServerPropertes getServer() {
		return server;
	}

	/**
	 * @param server the server to set
	 */
	public void setServer(ResponseHeaderServerPropertes server) {
		this.server = server;
	}

	/**
	 * @return the cookie
	 */
	public CookieProperties getCookie() {
		return cookie;
	}

	/**
	 * @param cookie the cookie to set
	 */
	public void setCookie(CookieProperties cookie) {
		this.cookie = cookie;
	}

	/**
	 * @return the frameOptions
	 */
	public ResponseHeaderXFrameOptionsPropertes getFrameOptions() {
		return frameOptions;
	}

	/**
	 * @param frameOptions the frameOptions to set
	 */
	public void setFrameOptions(ResponseHeaderXFrameOptionsPropertes frameOptions) {
		this.frameOptions = frameOptions;
	}

	/**
	 * @return the xssProtectionPropertes
	 */
	public ResponseHeaderXXSSProtectionPropertes getXssProtectionPropertes() {
		return xssProtectionPropertes;
	}

	/**
	 * @param xssProtectionPropertes the xssProtectionPropertes to set
	 */
	public void setXssProtectionPropertes(ResponseHeaderXXSSProtectionPropertes xssProtectionPropertes) {
		this.xssProtectionPropertes = xssProtectionPropertes;
	}

	/**
	 * @return the contentTypeOptions
	 */
	public ResponseHeaderXContentTypeOptionsPropertes getContentTypeOptions() {
		return contentTypeOptions;
	}

	/**
	 * @param contentTypeOptions the contentTypeOptions to set
	 */
	public void setContentTypeOptions(ResponseHeaderXContentTypeOptionsPropertes contentTypeOptions) {
		this.contentTypeOptions = contentTypeOptions;
	}

	/**
	 * @return the downloadOptions
	 */
	public ResponseHeaderXDownloadOptionsPropertes getDownloadOptions() {
		return downloadOptions;
	}

	/**
	 * @param downloadOptions the downloadOptions to set
	 */
	public void setDownloadOptions(ResponseHeaderXDownloadOptionsPropertes downloadOptions) {
		this.downloadOptions = downloadOptions;
	}

	/**
	 * Covers only frameOptions, xssProtectionPropertes, contentTypeOptions and downloadOptions.
	 * Order, trustUri, the error blocks, cookie and server are left out of the debug log.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// Each block is a heading line followed by two tab-indented lines, all ended by the
		// platform line separator.
		buffer.append("frameOptions（点击劫持防护）：" + System.lineSeparator());
		buffer.append("\tenabled（启用）：" + frameOptions.isEnabled() + System.lineSeparator());
		// getValue falls back to the default when the stored value is blank, so this never prints
		// blank; for example, value "" prints "sameorigin".
		buffer.append("\tvalue（自定义响应值）：" + frameOptions.getValue() + System.lineSeparator());

		buffer.append("xssProtectionPropertes（XSS Auditor防护）：" + System.lineSeparator());
		buffer.append("\tenabled（启用）：" + xssProtectionPropertes.isEnabled() + System.lineSeparator());
		// The same blank fallback applies here: a blank value prints "1; mode=block".
		buffer.append("\tvalue（自定义响应值）：" + xssProtectionPropertes.getValue() + System.lineSeparator());

		buffer.append("contentTypeOptions（MIME嗅探防护）：" + System.lineSeparator());
		buffer.append("\tenabled（启用）：" + contentTypeOptions.isEnabled() + System.lineSeparator());
		// A blank value prints "nosniff".
		buffer.append("\tvalue（自定义响应值）：" + contentTypeOptions.getValue() + System.lineSeparator());

		buffer.append("downloadOptions（文件自动运行防护）：" + System.lineSeparator());
		buffer.append("\tenabled（启用）：" + downloadOptions.isEnabled() + System.lineSeparator());
		// A blank value prints "noopen".
		buffer.append("\tvalue（自定义响应值）：" + downloadOptions.getValue() + System.lineSeparator());

		return buffer.toString();
	}

}
