/*
 * Rebinds SafeProperties in place from either the parameters of a configuration request or stored
 * configuration rows. Each value goes under SAFE_PROP_PREFIX in a flat map, and Spring Boot's
 * Binder is run over that map. It also writes the upload size limits from SafeProperties into a
 * MultipartConfigElement through reflection.
 */
package cn.lorriren.safe.autoconfigure.jdbc;

import cn.lorriren.safe.autoconfigure.SafeProperties;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;
import org.springframework.util.ReflectionUtils;

/**
 * Binder util：用Spring Boot的Binder把配置项绑定到SafeProperties
 */
public class BinderUtil extends AbstractBinderUtil {

	@Override
	public void rebindSafeConfigRequestToBean(HttpServletRequest request, SafeProperties props) {
		Map<String, Object> map = new HashMap<>();
		// A parameter sent once keeps its single value, while repeated values are joined with
		// commas. For example, k=a&k=b becomes "a,b", which Binder can convert into a list
		// property.
		request.getParameterMap().forEach((k, v) -> map.put(SAFE_PROP_PREFIX + k, v.length == 1 ? v[0] : StringUtils.join(v, ",")));
		bind(map, props);
	}

	@Override
	public void rebindSafeConfigEntrysToBean(List<SafeConfigItemEntry> entries, SafeProperties props) {
		Map<String, Object> map = new HashMap<>();
		entries.forEach(entry -> map.put(SAFE_PROP_PREFIX + entry.getPropKey(), entry.getPropValue()));
		bind(map, props);
	}

	/**
	 * Binds under the prefix with any trailing dot removed. Properties that have no key in the map
	 * keep their current values on props.
	 */
	private void bind(Map<String, Object> map, SafeProperties props) {
		// 绑定到现有对象上，拦截器持有的配置对象随之更新
		new Binder(new MapConfigurationPropertySource(map))
				.bind(StringUtils.removeEnd(SAFE_PROP_PREFIX, "."), Bindable.ofInstance(props));
	}

	@Override
	public void resetMultipartConfigElement(MultipartConfigElement multipartConfigElement, SafeProperties properties) {
		if (multipartConfigElement == null) {
			return;
		}
		// MultipartConfigElement没有setter，容器每次解析上传时读取这两个值
		setField(multipartConfigElement, "maxFileSize", properties.getUpload().getMaxFileByteSize());
		setField(multipartConfigElement, "maxRequestSize", properties.getUpload().getMaxRequestByteSize());
		LOGGER.info(String.format("上传限制已重置：单个文件%s，请求%s", properties.getUpload().getMaxFileSize(), properties.getUpload().getMaxRequestSize()));
	}

	/**
	 * Writes a private field of MultipartConfigElement by name, bypassing access checks. value is
	 * a byte count taken from the upload settings.
	 */
	private void setField(MultipartConfigElement element, String name, long value) {
		Field field = ReflectionUtils.findField(MultipartConfigElement.class, name);
		ReflectionUtils.makeAccessible(field);
		ReflectionUtils.setField(field, element, value);
	}
}
