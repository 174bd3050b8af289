/*
 * Moves security configuration between stored entries, Spring's environment and JSON output.
 * addSafeConfigSource publishes entries as the highest-priority property source, keyed under the
 * configuration prefix. collectPropertyEntries walks a class reflectively to list property paths
 * with their types and annotation values. The static helpers reorder maps for stable output and
 * convert between underscore and camel case.
 */
package cn.lorriren.safe.autoconfigure.jdbc;

import cn.lorriren.safe.annotation.PropertiesField;
import cn.lorriren.safe.autoconfigure.SafeProperties;
import cn.lorriren.safe.util.BeanFieldScanner;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;

public class SafePropertyHelper {
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	* SafeProperties 上的 ConfigurationProperties 注解
	*/ 
	private final static ConfigurationProperties configAnnotation = SafeProperties.class.getAnnotation(ConfigurationProperties.class);
	
	public final static String propertyPrefix = StringUtils.isNoneBlank(configAnnotation.prefix()) ? configAnnotation.prefix() + "."  : "";
	
	/**
	 * A fixed name lets a later call find and replace the source added earlier.
	 */
	public final static String propertySourceName = "safeDataSourcePropertySource";

	/** 
	* 将配置项作为最高优先级的属性源加入
	* @param propertySources
	* @param list 
	*/
	public void addSafeConfigSource(MutablePropertySources propertySources, List<SafeConfigItemEntry> list) {
		// A new map on each call, so keys from an earlier list are dropped rather than merged.
		MapPropertySource source = new MapPropertySource(propertySourceName,new HashMap<String, Object>());
		
		list.stream().forEach(entry -> {
			// An entry key a.b becomes the prefix plus a.b; a later entry with the same key
			// overwrites an earlier one.
			String key = propertyPrefix + entry.getPropKey();
			source.getSource().put(key, entry.getPropValue());
		});	
		
		// 移除掉同名属性源
		propertySources.remove(propertySourceName);
		// 重置 第一位顺序
		propertySources.addFirst(source);
	}

    /**
    * 递归收集类中带 getter 的属性
    * @param mainClass
    * @param mainfield 上层属性路径，可为空
    * @return List<SafePropertiesEntry>
    */
	public List<SafePropertiesEntry> collectPropertyEntries(Class<?> mainClass,String mainfield) {
		List<SafePropertiesEntry> list = new ArrayList<SafePropertiesEntry>();
		
		// Only fields declared on mainClass are visited. A collection field yields the properties
		// of its first type argument under its own path, and then, if it has a getter, an entry
		// for the collection itself.
		Arrays.asList(mainClass.getDeclaredFields()).forEach(field -> {
			String srcPropertyName = field.getName();
			String dstPropertyName = srcPropertyName;
			Class<?> propertyClass = field.getType();

			// For example, field y under mainfield x gets the path x.y.
			if(StringUtils.isNoneBlank(mainfield)) {
				dstPropertyName = mainfield + "." + dstPropertyName;
			}

			if(BeanFieldScanner.isCollectionType(propertyClass)) {
				// 如果是集合类型，则收集所有 自定义bean属性
				list.addAll(collectPropertyEntries((Class<?>)((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0],dstPropertyName));
			}

			if(BeanFieldScanner.isSimpleType(propertyClass) || BeanFieldScanner.isCollectionType(propertyClass)) {
				// 简单类型和集合类型，存在 getter 时记录该属性
				if (BeanFieldScanner.findGetter(mainClass, srcPropertyName)!= null
						|| BeanFieldScanner.findIsGetter(mainClass, srcPropertyName) != null) {
					PropertiesField annotation = field.getAnnotation(PropertiesField.class);
					SafePropertiesEntry entry = new SafePropertiesEntry(dstPropertyName,propertyClass, annotation == null ? null : annotation.value());
					list.add(entry);
				}
			}else {
				//如果是普通类，则继续迭代
				list.addAll(collectPropertyEntries(propertyClass,dstPropertyName));
			}

		});
	
		return list;
  	}
	
	/** 
	* 递归地将 Map 按 key 排序，List 逐项处理
	* @param obj
	* @return Object
	*/
	public static Object normalizeValue(Object obj) {
		// Maps come back as LinkedHashMaps in natural key order, lists as new ArrayLists, and all
		// other values unchanged. Map keys are treated as Strings for the sort.
		if (obj instanceof Map<?, ?>) {
			Map<String, Object> map = (Map<String, Object>) obj;
			Map<String, Object> sm = new LinkedHashMap<String, Object>();
			List<String> sl = new ArrayList<String>(map.keySet());
			Collections.sort(sl);
			sl.forEach(k -> {
				Object object = map.get(k);
				sm.put(k, normalizeValue(object));
			});
			return sm;

		} else if (obj instanceof List<?>) {
			List<Object> list = (List<Object>) obj;
			List<Object> sl = new ArrayList<Object>();
			list.forEach(value -> {
				sl.add(normalizeValue(value));
			});

			return sl;
		}

		return obj;
	}
	
	/** 
	* @param map
	* @return 按 key 排序的 Map
	*/
	public static Map<String, Object> sortMapByKey(Map<String, Object> map) {
		// Same result as normalizeValue on a Map; each value is normalized recursively.
		Map<String, Object> sm = new LinkedHashMap<String, Object>();
		List<String> sl = new ArrayList<String>(map.keySet());
		Collections.sort(sl);
		sl.forEach(k -> {
			Object object = map.get(k);
			sm.put(k, normalizeValue(object));
		});
		return sm;
	}

	/**
	 * 下划线转驼峰
	 * 
	 * @param str
	 * @return
	 */
	public static String underline2Camel(String str) {
		// 将转化过程中 _+字母 变为 字母大写 不包含_ 如camel_case 可以转换为camelCase
		String newstr = str.toLowerCase();
		// Example: FOO_BAR_baz is lowercased to foo_bar_baz, and each underscore-letter pair
		// becomes the capital letter, giving fooBarBaz.
		Pattern pattern = Pattern.compile("_(\\w)");
		Matcher matcher = pattern.matcher(newstr);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(buffer, matcher.group(1).toUpperCase());
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	// 驼峰转下划线工具
	public static String camel2Underline(String str) {
		// 将字符串中的大写字母变为下划线+小写 如camelCase转化后为camel_case
		Pattern pattern = Pattern.compile("[A-Z]");
		// Example: camelCase gives camel_case; a leading capital also gains an underscore, so
		// Camel gives _camel.
		Matcher matcher = pattern.matcher(str);
		StringBuffer buffer = new StringBuffer();

		while (matcher.find()) {
			matcher.appendReplacement(buffer, "_" + matcher.group(0).toLowerCase());
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	/**
	 * 按 key 的哈希值降序排序
	 * 
	 * @param map
	 * @return
	 */
	public static HashMap<String, Object> reverseSortMap(Map<String, Object> map) {

		Set<Map.Entry<String, Object>> entrys = map.entrySet();
		List<Map.Entry<String, Object>> list = new ArrayList<Map.Entry<String, Object>>(entrys);

		Collections.sort(list, new Comparator<Map.Entry<String, Object>>() {// 返回值的正负决定了两个值的top_bottom
			@Override
			public int compare(Map.Entry<String, Object> o1, Map.Entry<String, Object> o2) {
				// Comparing o2 before o1 gives descending hash order; keys with equal hashes keep
				// their entrySet order because Collections.sort is stable.
				return Integer.compare(o2.getKey().hashCode(), o1.getKey().hashCode());
			}
		});

		LinkedHashMap<String, Object> keyNHT = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> entry : list) {
			keyNHT.put(entry.getKey(), entry.getValue());
		}

		// The declared type is HashMap, but the LinkedHashMap instance keeps the sorted order when
		// iterated.
		return keyNHT;
	}
}
