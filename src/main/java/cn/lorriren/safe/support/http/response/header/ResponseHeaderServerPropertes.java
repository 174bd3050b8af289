package cn.lorriren.safe.support.http.response.header;

import cn.lorriren.safe.annotation.PropertiesField;

import org.apache.commons.lang3.StringUtils;

/**
 * Server-header settings. The value never reads back blank.
 */
public class ResponseHeaderServerPropertes {
	@PropertiesField("启用")
	private boolean enabled = false;
	@PropertiesField("自定义服务器类型名称")
	private String value = "Unknown";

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
		// isNoneBlank with a single argument acts like isNotBlank: null, "" or "  " all give
		// "Unknown".
		return StringUtils.isNoneBlank(value) ? value : "Unknown";
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

}
