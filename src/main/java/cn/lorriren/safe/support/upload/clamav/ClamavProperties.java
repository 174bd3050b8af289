package cn.lorriren.safe.support.upload.clamav;

import cn.lorriren.safe.annotation.PropertiesField;

/**
 * Scanner settings; scanning is off by default and the address uses host:port form.
 */
public class ClamavProperties {

	@PropertiesField("启用")
	private boolean enabled = false;

	@PropertiesField("Clamav服务器地址")
	private String address = "127.0.0.1:3310";

	/**
	 * Used as the ClamClient timeout in milliseconds; the reachability probe uses its own fixed
	 * 1000 ms.
	 */
	@PropertiesField("Clamav扫描超时时间（毫秒）")
	private int timeout = 30000;

	public ClamavProperties() {
		super();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public String toString() {
		StringBuffer content = new StringBuffer();
		content.append("enabled（是否可用）：" + isEnabled());
		content.append(System.getProperty("line.separator"));
		content.append("address（杀毒引擎地址）：" + getAddress());
		content.append(System.getProperty("line.separator"));
		content.append("timeout（杀毒超时时间）：" + getTimeout());
		content.append(System.getProperty("line.separator"));
		return content.toString();
	}
}
