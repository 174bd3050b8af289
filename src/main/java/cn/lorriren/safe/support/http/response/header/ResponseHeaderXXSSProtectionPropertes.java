package cn.lorriren.safe.support.http.response.header;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.annotation.SafeArray;

import org.apache.commons.lang3.StringUtils;

/**
 * XSS Auditor防护<br>
 * X-XSS-Protection: 0 | 1 [; mode=block]<br>
 * "0"：关闭XSS过滤；<br>
 * "1"：开启XSS过滤；<br>
 * "mode"：选择"block"，阻止页面加载<br>
 */
public class ResponseHeaderXXSSProtectionPropertes {
	/**
	 * Disabled by default. The allowed values are "0", "1" and "1; mode=block", matched ignoring
	 * case.
	 */
	@PropertiesField("启用")
	private boolean enabled = false;
	@SafeArray(allowEmpty = true, ignoreCase = true, values = { "0", "1", "1; mode=block" })
	@PropertiesField("自定义响应值")
	private String value = "1; mode=block";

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
		// A blank value falls back to "1; mode=block". "0" is not blank, so it stays as given and
		// turns filtering off.
		return StringUtils.isNoneBlank(value) ? value : "1; mode=block";
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

}
