package cn.lorriren.safe.support.http.response.header;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.annotation.SafeArray;

import org.apache.commons.lang3.StringUtils;

/**
 * MIME嗅探防护<br>
 * X-Content-Type-Options: nosniff<br>
 */
public class ResponseHeaderXContentTypeOptionsPropertes {
	/**
	 * Disabled by default. When enabled, the value must be "nosniff" (case-insensitive) or empty.
	 */
	@PropertiesField("启用")
	private boolean enabled = false;
	@SafeArray(allowEmpty = true, ignoreCase = true, values = { "nosniff" })
	@PropertiesField("自定义响应值")
	private String value = "nosniff";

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
		// A blank value falls back to "nosniff". Because allowEmpty is set, "" passes validation
		// and still sends nosniff.
		return StringUtils.isNoneBlank(value) ? value : "nosniff";
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}
}
