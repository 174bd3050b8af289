package cn.lorriren.safe.support.http.response.header;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.annotation.SafeArray;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件自动运行防护<br>
 * X-Download-Options: noopen<br>
 */
public class ResponseHeaderXDownloadOptionsPropertes {
	/**
	 * Disabled by default. The value may only be "noopen" (case-insensitive) or empty.
	 */
	@PropertiesField("启用")
	private boolean enabled = false;
	@SafeArray(allowEmpty = true, ignoreCase = true, values = { "noopen" })
	@PropertiesField("自定义响应值")
	private String value = "noopen";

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
		// null, "" and whitespace all read back as "noopen".
		return StringUtils.isNoneBlank(value) ? value : "noopen";
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

}
