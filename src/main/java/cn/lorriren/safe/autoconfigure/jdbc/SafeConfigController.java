/*
 * Serves the /safeConf endpoints for viewing and saving security configuration. Handlers read the
 * injected live SafeProperties, and those that use stored configuration go through configStore,
 * which only the three-argument constructor sets. While configStore is null the controller acts
 * read-only: list endpoints return empty lists, the JDBC config endpoint returns the live bean
 * with version -1, and saving is refused. A save checks binding and bean validation, processes
 * list values on a copy, runs a second validation over that copy, and only then writes through the
 * store, either as a new record or against a given version.
 */
package cn.lorriren.safe.autoconfigure.jdbc;

import cn.lorriren.safe.autoconfigure.SafeProperties;
import cn.lorriren.safe.util.BeanFieldScanner;
import cn.lorriren.safe.util.CollectionHelper;
import cn.lorriren.safe.util.ValidationHelper;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/** 
* 安全配置的查看与保存接口
*/
@Controller
@RequestMapping(value = "/safeConf")
public class SafeConfigController {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Live configuration bean; the index redirect, both property dumps and the save gate read it,
	 * and getCurrentProperties returns it as it is.
	 */
	private SafeProperties properties;
	
	/**
	 * Used only by loadJdbcConfig, to fill a new SafeProperties from the entries stored for one
	 * version.
	 */
	private AbstractBinderUtil binderUtil;
	
	/** 
	* 数据库配置存储，只读模式下为空
	*/ 
	private SafeConfigRepository configStore;
	
	/** 
	 * @param properties
	 * @param binderUtil 
	 */
	public SafeConfigController(SafeProperties properties,AbstractBinderUtil binderUtil) {
		// Read-only setup: configStore stays null, so every store-backed endpoint takes its
		// fallback branch.
		this.properties = properties;
		this.binderUtil = binderUtil;
	}

	/** 
	 * @param properties
	 * @param binderUtil
	 * @param configStore 
	 */
	public SafeConfigController(SafeProperties properties,AbstractBinderUtil binderUtil,SafeConfigRepository configStore) {
		this.properties = properties;
		this.binderUtil = binderUtil;
		this.configStore = configStore;
	}

	/** 
	* 按是否启用数据源跳转到编辑页或只读页
	*/
	@RequestMapping(value = { "/", "" }, method = {RequestMethod.POST, RequestMethod.GET})
    public void redirectToIndex(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	// Chooses by the datasource flag on the live properties, not by whether a configStore was
    	// supplied.
    	if(properties.getDatasource().isEnabled()) {
    		response.sendRedirect(request.getContextPath() + "/safeConf/index.html");
    	}else {
    		response.sendRedirect(request.getContextPath() + "/safeConf/propRead.html");
    	}
    }
	
	/** 
	* 加载数据库配置列表
	*/
	@GetMapping(value = "/getSafeConfigEntryList", produces = MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8")
	public @ResponseBody
	List<SafeConfigItemEntry> listConfigEntries(){
		// 只读模式没有数据库配置
		if(configStore == null) {
			// An empty list rather than null, so the response body is an empty JSON array.
			return new ArrayList<SafeConfigItemEntry>();
		}
		// 当前配置版本
		long currentVersion = configStore.getCurrentVersion();
		
		List<SafeConfigItemEntry> list = new ArrayList<SafeConfigItemEntry>();
		
		// 数据库配置 
		List<SafeConfigItemEntry> dsItems = configStore.queryItemsByVersion(currentVersion);
		
		list.addAll(dsItems);
		
		return list;

	}
	
	/** 
	* 以 JSON 文本返回当前配置中集合类型和简单类型的属性值
	*/
	@GetMapping(value = "/propBean", produces = MediaType.TEXT_PLAIN_VALUE)
	public  @ResponseBody String getPropertyBeans() {

		// Each key is the fully qualified SafeProperties class name, a dot, and a property path
		// from the scanner; values are Strings or String arrays from BeanUtils.
		Map<String, Object> propertyBeans = new HashMap<String, Object>(16);
		
		String beanName = SafeProperties.class.getName();
		
		Map<String, Class<?>> fieldTypes = BeanFieldScanner.collectFieldTypes(SafeProperties.class, null);
		
		// Natural string order, so properties are read alphabetically; normalizeValue sorts the
		// result keys again before output.
		TreeSet<String> keyset = new TreeSet<String>((a, b)->{
			return a.compareTo(b);
		});
		
		keyset.addAll(fieldTypes.keySet());
		
		keyset.forEach(key->{
			// A failing read prints its stack trace and skips only that key; the loop continues
			// and that key is absent from the result.
			try {
				Class<?> clazz = fieldTypes.get(key);
				Object propertyValue;
				// Collections are read with BeanUtils.getArrayProperty and simple types with
				// BeanUtils.getProperty as one String; any other type gets an empty value that is
				// only logged, never added.
				if(Collection.class.isAssignableFrom(clazz)) {
					propertyValue = BeanUtils.getArrayProperty(properties, key);
					propertyBeans.put(beanName + "." + key, propertyValue);
				}else if(BeanFieldScanner.isSimpleType(clazz)){
					propertyValue = BeanUtils.getProperty(properties, key);
					propertyBeans.put(beanName + "." + key, propertyValue);
				}else {
					propertyValue = "";
				}
				logger.debug(String.format("property名称：%s --> property类型：%s --> property值：%s", key,fieldTypes.get(key).getName(),propertyValue));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		});
		// normalizeValue rebuilds the map in sorted key order, so the JSON text lists properties
		// the same way on every call.
		return JSONObject.toJSONString(SafePropertyHelper.normalizeValue(propertyBeans));
	}

	/** 
	* 以扁平化的 key-value 形式返回当前配置
	*/
	@GetMapping(value = "/env", produces = MediaType.TEXT_PLAIN_VALUE)
	public @ResponseBody String getEnvironment() {
		
		// Round-trips the bean through fastjson to get a JSONObject; flatten then turns nested
		// objects and arrays into keys such as a.b and a.b[0], dropping null values.
		JSONObject object = JSONObject.parseObject(JSONObject.toJSONString(properties));
        Map<String, Object> map = FlatJsonUtils.flatten(object);
        
        return JSONObject.toJSONString(SafePropertyHelper.normalizeValue(map));
	}
	
	/** 
	* @param properties
	* @return 所有配置版本
	*/
	@PostMapping(value = "/getVersion", produces = MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8")
	public  @ResponseBody List<Long> listVersions(SafeProperties properties) {
		return configStore == null ? new ArrayList<Long>() : configStore.listVersions();
	}
	
	/**
	 * Fills a new SafeProperties from the entries stored for one version and returns it together
	 * with that version. A blank version, the default, means the store's maximum version; any
	 * other text goes through Long.parseLong, so non-numeric input throws NumberFormatException.
	 * For example, version=3 loads the version-3 entries and answers with version 3.
	 */
	@GetMapping(value = "/getSafeJdbcConfig", produces = MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8")
	public  @ResponseBody Map<String, Object> loadJdbcConfig(@RequestParam(name = "version",defaultValue = "")String version) {
		
		// 只读模式返回当前配置
		if(configStore == null) {
			// Without a store, answers exactly as /getSafeProperties does: version -1 and the live
			// bean.
			return getCurrentProperties();
		}
		Map<String, Object> map = new HashMap<String, Object>(16);
		// 待赋值的 props
		SafeProperties props = new SafeProperties();
		// 待赋值的元素 entry
		List<SafeConfigItemEntry> entries = new ArrayList<>();
		// 版本号
		long ver = -1L;
		if(StringUtils.isBlank(version)) {
			// 查询最大版本的项目
			ver = configStore.getMaxVersion();
		}else {
			// 查询选择项目
			ver = Long.parseLong(version);
		}
		
		// 加载 
		List<SafeConfigItemEntry> list = configStore.findItemsByVersion(ver);
		entries.addAll(list);

		// 读取
		binderUtil.rebindSafeConfigEntrysToBean(entries, props);
		
		// The version actually used, so a caller that sent a blank version learns which one it
		// received.
		map.put("version", ver);
		map.put("safeProperties", props);

		return map;
	}
	
	/** 
	* @return 版本号 -1 与当前配置
	*/
	@GetMapping(value = "/getSafeProperties", produces = MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8")
	public  @ResponseBody Map<String, Object> getCurrentProperties() {

		// Version -1 marks values taken from the live bean rather than from a stored version.
		Map<String, Object> map = new HashMap<String, Object>(16);
		
		map.put("version", -1L);
		map.put("safeProperties", this.properties);
		
		return map;
	}
	
	/** 
	* 保存配置，返回绑定错误、校验结果、整理后的配置或只读提示
	* @param request
	* @param version
	* @param properties
	* @param result 
	*/
	@PostMapping(value = "/save", produces = MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8")
	public  @ResponseBody Object saveProperties(HttpServletRequest request, @RequestParam(name = "version")String version,@Validated SafeProperties properties,BindingResult result) {
		// Binding or @Validated failures return one map per field error, and nothing is saved or
		// checked further.
		if(result.hasErrors()) {
			List<FieldError> fieldErrors = result.getFieldErrors();
			return 	fieldErrors.stream().map(t->{ return fieldErrorToMap(t); }).collect(Collectors.toList());
		}else if(this.properties.getDatasource().isEnabled() && configStore != null) {
			SafeProperties sanitized = sanitizeProperties(properties);
			String[] filterFields = {"xss.customer", "sql.customer", "upload.customer"};
			
			// Second validation over the processed copy, with the three paths above passed as
			// filter fields; a non-empty result is returned and stops the save.
			List<?> violations = ValidationHelper.collectPropertyViolations(sanitized,filterFields);
			
			if(!CollectionHelper.isEmpty(violations)) {
				return violations;
			}
			
			// A blank version inserts through insertProperties; otherwise syncProperties gets the
			// parsed version, and non-numeric text throws NumberFormatException. Both store calls
			// receive the submitted bean, while the response returns the processed copy.
			if(StringUtils.isBlank(version)) {
				configStore.insertProperties(properties);
			}else {
				configStore.syncProperties(properties,Long.parseLong(version));
			}
			
			return sanitized;
		}
		
		// Reached when the datasource flag is off or no store was supplied.
		return "只读模式禁止写入！";
	}

	/** 
	* @param fieldError
	* @return 绑定字段、被拒绝值与错误消息
	*/
	private Map<String, Object> fieldErrorToMap(FieldError fieldError) {
		Map<String, Object> map = new HashMap<String, Object>(4);
		map.put("绑定字段", fieldError.getField());
		map.put("被拒绝值", fieldError.getRejectedValue());
		// Only binding failures, such as a failed type conversion, have their message translated;
		// validation messages pass through unchanged.
		map.put("错误消息", fieldError.isBindingFailure() ? translateBindMessage(fieldError.getDefaultMessage()):fieldError.getDefaultMessage());
		return map;
	}
	
	/** 
	* 错误消息翻译
	* @param defaultMessage
	*/
	private String translateBindMessage(String defaultMessage) {
		// 判断错误类型
		String identify = "Failed to convert property value of type";
		String message = defaultMessage;
		// 是否以此开头
		if(StringUtils.startsWithIgnoreCase(defaultMessage, identify)) {
			// Example: "Failed to convert property value of type 'java.lang.String' to required
			// type 'int' for property 'x'; ..." gives " 'java.lang.String' to required type 'int'
			// for property 'x'", then " 'java.lang.String' to required type 'int'", and finally "
			// 'java.lang.String'转换为'int'异常". Messages that do not start with that phrase are
			// returned unchanged.
			String value = StringUtils.substringBetween(defaultMessage, identify, ";");
			String lastSubfix = StringUtils.substringBefore(value, " for property ");
			message = lastSubfix.replace(" to required type ", "转换为") + "异常";
		}
		
		return message;
	}

	/** 
	* 复制配置，并整理其中的列表项
	* @param properties
	* @return 复制出的配置，失败时为 null
	*/
	public SafeProperties sanitizeProperties(SafeProperties properties) {
		// Stays null if cloning throws; the exceptions are printed, not rethrown.
		SafeProperties props = null;
		try {
			// BeanUtils.cloneBean copies property values through getters and setters without
			// deep-copying nested beans. Each following line reads a list from the argument and
			// sets the processed list on the copy's nested object.
			props = (SafeProperties) BeanUtils.cloneBean(properties);
			
			props.getCrossOrigin().setContext(CollectionHelper.distinctNonBlank(properties.getCrossOrigin().getContext()));
			props.getCrossOrigin().setReferer(CollectionHelper.distinctNonBlank(properties.getCrossOrigin().getReferer()));
			props.getCrossOrigin().setTrustUri(CollectionHelper.distinctNonBlank(properties.getCrossOrigin().getTrustUri()));

			
			props.getHost().setAllowed(CollectionHelper.distinctNonBlank(properties.getHost().getAllowed()));
			
			props.getCrypto().setFiles(CollectionHelper.distinctNonBlank(properties.getCrypto().getFiles()));
			props.getCrypto().setUrls(CollectionHelper.distinctNonBlank(properties.getCrypto().getUrls()));
			
			props.getHost().setAllowed(CollectionHelper.distinctNonBlank(properties.getHost().getAllowed()));
			props.getHttpMethod().setAllowed(CollectionHelper.distinctNonBlank(properties.getHttpMethod().getAllowed()));
			props.getHttpScheme().setAllowed(CollectionHelper.distinctNonBlank(properties.getHttpScheme().getAllowed()));

			props.getReplay().setFiles(CollectionHelper.distinctNonBlank(properties.getReplay().getFiles()));
			props.getReplay().setUrls(CollectionHelper.distinctNonBlank(properties.getReplay().getUrls()));

			props.getDownload().setRagex(CollectionHelper.distinctNonBlank(properties.getDownload().getRagex()));

			props.getSql().setCustomer(CollectionHelper.distinctNonBlank(properties.getSql().getCustomer()));
			props.getSql().setRagex(CollectionHelper.distinctNonBlank(properties.getSql().getRagex()));

			props.getTamperProofing().setTrustUri(CollectionHelper.distinctNonBlank(properties.getTamperProofing().getTrustUri()));

			props.getUpload().setCustomer(CollectionHelper.distinctNonBlank(properties.getUpload().getCustomer()));
			props.getXss().setCustomer(CollectionHelper.distinctNonBlank(properties.getXss().getCustomer()));
			props.getXss().setRagex(CollectionHelper.distinctNonBlank(properties.getXss().getRagex()));
			
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		return props;
	}
}
