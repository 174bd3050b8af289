/*
 * Holds cookie settings. Four fields can be changed through setters, with these defaults: enabled
 * false, httpOnly false, timeout -1 and a list of six keywords joined by "|". Five final
 * constraints have getters only: at most 64 cookies, names up to 64 characters, values up to 2048
 * characters, and a regular expression each for names and values. Each field carries a
 * @PropertiesField label.
 */
package cn.lorriren.safe.support.http.response;

import cn.lorriren.safe.annotation.PropertiesField;

public class CookieProperties {

	/** 启用 */
	@PropertiesField("启用")
	private boolean enabled = false;
	
	/** httpOnly */
	@PropertiesField("启用httpOnly")
	private boolean httpOnly = false;
	
	/** 有效时长 */
	@PropertiesField("有效时长，单位seconds")
	private int timeout = -1;
	
	/** 关键字 */
	@PropertiesField("自定义关键字")
	private String sensitiveKeywords = "pw|passwd|mima|password|j_password|u_password";

	// --- 属性约束 -------------------------------------------------------
	/** 最大数量 */
	@PropertiesField("Cookie最大个数")
	private final int maxCookieCount = 64;
	/** 名称长度 */
	@PropertiesField("Cookie名称最大长度")
	private final int maxCookieNameLength = 64;
	/**  值长度*/
	@PropertiesField("Cookie值最大长度")
	private final int maxCookieValueLength = 2048;
	/**  名称表达式*/
	@PropertiesField("Cookie名称验证表达式")
	private final String cookieNamePattern = "^[a-zA-Z0-9\\-_]{1,32}$";
	/**  值表达式*/
	@PropertiesField("Cookie值验证表达式")
	private final String cookieValuePattern = "^[a-zA-Z0-9\\-\\/+=_ ]*$";

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isHttpOnly() {
		return httpOnly;
	}

	public void setHttpOnly(boolean httpOnly) {
		this.httpOnly = httpOnly;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * No range check is made; the annotation gives the unit as seconds, and the default is -1.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getSensitiveKeywords() {
		return sensitiveKeywords;
	}

	/**
	 * The value is stored as given, with no check of its format.
	 */
	public void setSensitiveKeywords(String sensitiveKeywords) {
		this.sensitiveKeywords = sensitiveKeywords;
	}

	/**
	 * This and the four getters below return final fields that have no setters, so their values
	 * are fixed.
	 */
	public int getMaxCookieCount() {
		return maxCookieCount;
	}

	public int getMaxCookieNameLength() {
		return maxCookieNameLength;
	}

	public int getMaxCookieValueLength() {
		return maxCookieValueLength;
	}

	/**
	 * The pattern allows 1 to 32 letters, digits, "-" or "_". A 40-character name is within the 64
	 * length limit but does not match the pattern.
	 */
	public String getCookieNamePattern() {
		return cookieNamePattern;
	}

	/**
	 * The "*" lets an empty value match. For example, "YWJj==" matches, while "a;b" does not,
	 * because ";" is not in the class.
	 */
	public String getCookieValuePattern() {
		return cookieValuePattern;
	}
}
