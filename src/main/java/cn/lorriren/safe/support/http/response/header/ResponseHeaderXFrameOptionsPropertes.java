package cn.lorriren.safe.support.http.response.header;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.annotation.SafeArray;

import org.apache.commons.lang3.StringUtils;

/**
 * 点击劫持防护<br>
 * X-Frame-Options: SAMEORIGIN | DENY | ALLOW-FROM<br>
 * deny拒绝使用Iframe；sameorigin仅允许同域名使用；allow-from允许指定域名使用<br>
 */
public class ResponseHeaderXFrameOptionsPropertes {
	/**
	 * Disabled by default. Allowed values are sameorigin, deny and allow-from, in any case.
	 */
	@PropertiesField("启用")
	private boolean enabled = false;
	/**
	 * The check matches the whole value, so "allow-from" followed by an origin would fail unless
	 * SafeArray does prefix matching.
	 */
	@SafeArray(allowEmpty = true, ignoreCase = true, values = { "sameorigin", "deny", "allow-from" })
	@PropertiesField("自定义响应值")
	private String value = "sameorigin";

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
	 * @return the value
	 */
	public String getValue() {
		// A blank value falls back to "sameorigin", which is the same as the default.
		return StringUtils.isNoneBlank(value) ? value : "sameorigin";
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

}
