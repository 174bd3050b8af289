/*
 * Configuration bean for the tamper-proof feature. It holds an on/off switch that is off by
 * default and the handler order, which defaults to 80 and is validated to the range 0 to 65536. It
 * also holds a fixed error code from SafeErrorCode and the list of trusted URIs. The handler skips
 * checking for those URIs, and the injected page script receives the same list. Every field except
 * the error code has a setter.
 */
package cn.lorriren.safe.support.tamperproof;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.autoconfigure.SafeErrorCode;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

/**
 * 防篡改配置参数
 * 
 */
public class TamperProofProperties {

	/**
	 * 启用
	 */
	@PropertiesField("启用")
	private boolean enabled = false;

	/**
	 * 过滤器顺序
	 */
	@PropertiesField("过滤器顺序")
	@Min(0)
	@Max(65536)
	private int order = 80;

	/**
	 * 错误码
	 */
	@PropertiesField("错误码")
	private final int errorCode = SafeErrorCode.TAMPER_PROOFING.getCode();

	/**
	 * 防篡改白名单
	 */
	@PropertiesField("防篡改白名单")
	private List<String> trustUri = new ArrayList<String>();

	/**
	 * 是否启用
	 * 
	 * @return true-是，false-否
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * 设置是否启用
	 * 
	 * @param enabled
	 *            true-是，false-否
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * 获取过滤器顺序
	 * 
	 * @return 过滤器顺序
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * 设置过滤器顺序
	 * 
	 * @param order
	 *            过滤器顺序
	 */
	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * 获取错误码
	 * 
	 * @return 错误码
	 */
	public int getErrorCode() {
		// errorCode is final and has no setter, so configuration binding cannot change it.
		return errorCode;
	}

	/**
	 * 获取防篡改白名单
	 * 
	 * @return 防篡改白名单
	 */
	public List<String> getTrustUri() {
		return trustUri;
	}

	/**
	 * 设置防篡改白名单
	 * 
	 * @param trustUri
	 *            防篡改白名单
	 */
	public void setTrustUri(List<String> trustUri) {
		// The list is stored as given; setting null makes the loop in toString throw
		// NullPointerException.
		this.trustUri = trustUri;
	}

	@Override
	public String toString() {
		// Multi-line dump for the handler's debug logging; each trusted URI goes on its own
		// tab-indented line under the "ignored" label.
		StringBuffer buffer = new StringBuffer();
		buffer.append("enabled（启用）：" + this.isEnabled() + System.lineSeparator());
		buffer.append("order（过滤器顺序）：" + this.getOrder() + System.lineSeparator());
		buffer.append("errorCode（错误码）：" + this.getErrorCode() + System.lineSeparator());
		buffer.append("ignored（防篡改白名单）：" + System.lineSeparator());
		for (String ignore : this.getTrustUri()) {
			buffer.append("\t" + ignore + System.lineSeparator());
		}
		return buffer.toString();
	}

}
