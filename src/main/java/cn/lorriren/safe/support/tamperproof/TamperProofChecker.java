package cn.lorriren.safe.support.tamperproof;

import cn.lorriren.safe.SafeHandlerException;

import javax.servlet.http.HttpServletRequest;

/**
 * 防篡改检查器
 * 
 *
 */
public interface TamperProofChecker {

	/**
	 * 数字签名Header名称
	 */
	String DATA_SIGN_HEAER_NAME = "X-Acloud-Data-Sign";

	/**
	 * 是否支持
	 * 
	 * @param request
	 *            HTTP请求
	 * @return true-支持，false-不支持
	 */
	boolean support(HttpServletRequest request);

	/**
	 * 验证方法
	 * 
	 * @param request
	 *            HTTP请求
	 * @throws SafeHandlerException
	 *             安全处理器异常，未通过则请抛出该异常
	 */
	void check(HttpServletRequest request) throws SafeHandlerException;

}
