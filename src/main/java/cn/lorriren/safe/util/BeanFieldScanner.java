/*
 * Walks a properties class by reflection and lists the dotted path and declared type of each
 * instance field that has a get or is getter. It descends into superclasses and nested field types
 * only while their class name starts with the package prefix.
 */
package cn.lorriren.safe.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.ClassUtils;

/**
 * 属性类字段扫描工具
 */
public class BeanFieldScanner {

    private static final String BASE_PACKAGE = "cn.lorriren.safe";

    public static boolean isCollectionType(Class<?> clazz) {
        return clazz != null && Collection.class.isAssignableFrom(clazz);
    }

    public static boolean isSimpleType(Class<?> clazz) {
        return clazz != null && (clazz == String.class || ClassUtils.isPrimitiveOrWrapper(clazz) || clazz.isEnum());
    }

    public static Method findGetter(Class<?> clazz, String fieldName) {
        // Capitalizes the field name, so "uri" looks for getUri(); gives null when no such method
        // exists.
        return ClassUtils.getMethodIfAvailable(clazz, "get" + StringUtils.capitalize(fieldName));
    }

    public static Method findIsGetter(Class<?> clazz, String fieldName) {
        return ClassUtils.getMethodIfAvailable(clazz, "is" + StringUtils.capitalize(fieldName));
    }

    /**
     * 收集带getter的字段路径及类型，路径以"."连接，可用于BeanUtils.getProperty；静态字段跳过
     */
    public static Map<String, Class<?>> collectFieldTypes(Class<?> clazz, String prefix) {
        Map<String, Class<?>> result = new LinkedHashMap<>();
        // Stops at the first superclass outside the prefix, such as Object.
        for (Class<?> c = clazz; c != null && c.getName().startsWith(BASE_PACKAGE); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        || (findGetter(clazz, field.getName()) == null && findIsGetter(clazz, field.getName()) == null)) {
                    continue;
                }
                String path = StringUtils.isBlank(prefix) ? field.getName() : prefix + "." + field.getName();
                Class<?> type = field.getType();
                result.put(path, type);
                // Nested types from the package are expanded under the field's path, e.g. prefix
                // "upload" and field "clamav" give "upload.clamav" and then that type's own fields
                // as "upload.clamav.x". Simple types and collections stay leaves. The
                // LinkedHashMap keeps the order in which paths were found.
                if (!isSimpleType(type) && !isCollectionType(type) && type.getName().startsWith(BASE_PACKAGE)) {
                    result.putAll(collectFieldTypes(type, path));
                }
            }
        }
        return result;
    }
}
