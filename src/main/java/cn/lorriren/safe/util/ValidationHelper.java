/*
 * Runs Bean Validation over beans and turns constraint violations into maps. The validate methods
 * return one map per invalid bean, from property path to message. The collect methods return one
 * map per violation, holding a label prefixed with a bean name, the rejected value and the
 * message. collectPropertyViolations reads named properties of a parent object through Commons
 * BeanUtils and passes lists and single objects to the matching collectViolations overload. All
 * methods share one static Validator built from the default factory.
 */
package cn.lorriren.safe.util;

import cn.lorriren.safe.support.http.request.HttpRequestCustomerProperties;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;

public class ValidationHelper {

    /**
     * Built once when the class is initialised; if no Bean Validation provider is available,
     * building the default factory throws a ValidationException and the class fails to load.
     */
    private static Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * 验证
     * 
     * @param bean
     * @param <T>
     * @return
     */
    public static <T> Map<String, String> validateBean(T bean) {
        Map<String, String> map = new HashMap<String, String>();
        // Bean Validation throws IllegalArgumentException for a null bean, so callers must pass a
        // non-null object.
        Set<ConstraintViolation<T>> set = validator.validate(bean);
        if (CollectionHelper.isNotEmpty(set)) {
            for (ConstraintViolation<T> cv : set) {
                // The map is keyed by path, so of two violations on the same property only the
                // last one put survives, and because set order is unspecified, which message that
                // is can vary.
                map.put(cv.getPropertyPath().toString(), cv.getMessage());
            }
        }
        return map;
    }

    /**
     * 批量验证
     * 
     * @param beans
     * @param <T>
     * @return
     */
    public static <T> List<Map<String, String>> validateBeans(List<T> beans) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // Beans without violations are left out, so result positions do not line up with input
        // positions: of three beans where only the second fails, the list holds one map.
        for (T bean : beans) {
            Map<String, String> map = validateBean(bean);
            if (!map.isEmpty()) {
                list.add(map);
            }
        }
        return list;
    }

    /**
     * 验证所有
     * 
     * @param beans
     * @return
     */
    public static List<Map<String, String>> validateAll(Object... beans) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Object o : beans) {
            // A List is unpacked one level into its elements, and each element is validated as a
            // bean, including a nested list; any other collection type is validated as a single
            // bean.
            if (o instanceof List) {
                List<Map<String, String>> listTemp = validateBeans((List) o);
                if (!listTemp.isEmpty()) {
                    list.addAll(listTemp);
                }
            } else {
                Map<String, String> mapTemp = validateBean(o);
                if (!mapTemp.isEmpty()) {
                    list.add(mapTemp);
                }
            }
        }
        return list;
    }

    /**
     * 验证
     * 
     * @param bean
     * @param <T>
     * @return
     */
    public static <T> List<Map<String, Object>> collectViolations(String beanName, T bean) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        // uri 和 ragex 都为空时不做校验
        if (bean != null && bean instanceof HttpRequestCustomerProperties) {
            HttpRequestCustomerProperties beanTemp = (HttpRequestCustomerProperties) bean;
            if (StringUtils.isEmpty(beanTemp.getUri())
                    &&CollectionHelper.isEmpty(CollectionHelper.distinctNonBlank(beanTemp.getRagex()))) {
                return list;
            }
        }

        Set<ConstraintViolation<T>> set = validator.validate(bean);
        if (CollectionHelper.isNotEmpty(set)) {
            for (ConstraintViolation<T> cv : set) {
                // 拼装错误记录
                Map<String, Object> map = new HashMap<String, Object>();
                // The label joins the given name and the property path; for example beanName
                // "rules" and path "uri" give "rules.uri".
                map.put("绑定字段", beanName + "." + cv.getPropertyPath().toString());
                map.put("被拒绝值", cv.getInvalidValue());
                map.put("错误消息", cv.getMessage());
                list.add(map);
            }
        }
        return list;
    }

    /**
     * 验证
     * 
     * @param beans
     * @param <T>
     * @return
     */
    public static <T> List<Map<String, Object>> collectViolations(String beanName, List<T> beans) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // Every element's violations go into one flat list under the same beanName, so the labels
        // do not show which element failed.
        for (T bean : beans) {
            List<Map<String, Object>> beanList = collectViolations(beanName, bean);
            if (!beanList.isEmpty()) {
                list.addAll(beanList);
            }
        }
        return list;
    }

    /**
     * 收集验证错误
     * @param bean
     * @param beanNames
     * @return
     */
    public static List<Map<String, Object>> collectPropertyViolations(Object bean, String... beanNames) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (String beanName : beanNames) {
            try {
                // 验证单个对象
                Object beanTemp = PropertyUtils.getProperty(bean, beanName);
                if (beanTemp != null) {
                    // 验证是否符合要求
                    if (beanTemp instanceof List) {
                        List<Map<String, Object>> beanList = collectViolations(beanName, (List) beanTemp);
                        if (!beanList.isEmpty()) {
                            list.addAll(beanList);
                        }
                    } else {
                        List<Map<String, Object>> beanList = collectViolations(beanName, beanTemp);
                        if (!beanList.isEmpty()) {
                            list.addAll(beanList);
                        }
                    }
                }
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
