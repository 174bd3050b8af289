/*
 * Abstract contract for copying security configuration into a SafeProperties bean, either from an
 * HTTP request or from a list of stored configuration entries, and for adjusting a multipart
 * upload configuration from those properties. The key prefix is derived once, at class load, from
 * the ConfigurationProperties annotation on SafeProperties: a prefix p becomes "p.", and a blank
 * prefix becomes an empty string.
 */
package cn.lorriren.safe.autoconfigure.jdbc;

import cn.lorriren.safe.autoconfigure.SafeProperties;

import java.util.List;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

public abstract class AbstractBinderUtil{
	
	/**
	 * Created per instance through getClass(), so log output is named after the concrete subclass.
	 */
	protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

	/** 
	* SafeProperties 上的 ConfigurationProperties 注解
	*/ 
	private static final ConfigurationProperties SAFE_PROP_ANNOTATION = SafeProperties.class.getAnnotation(ConfigurationProperties.class);
	
	/** 
	* 配置前缀，非空时以 "." 结尾
	*/ 
	public static final String SAFE_PROP_PREFIX = StringUtils.isNoneBlank(SAFE_PROP_ANNOTATION.prefix()) ? SAFE_PROP_ANNOTATION.prefix() + "."  : "";
	
	/** 
	* 将请求中的安全配置绑定到 props
	* @param request
	* @param props 
	*/
	public abstract void rebindSafeConfigRequestToBean(HttpServletRequest request,SafeProperties props);
	
	/** 
	* 将配置项列表绑定到 props
	* @param entries
	* @param props 
	*/
	public abstract void rebindSafeConfigEntrysToBean(List<SafeConfigItemEntry> entries, SafeProperties props);
	
	/** 
	* 按配置重置上传配置
	* @param multipartConfigElement
	* @param properties 
	*/
	public abstract void resetMultipartConfigElement(MultipartConfigElement multipartConfigElement,SafeProperties properties);
}
