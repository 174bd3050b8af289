/*
 * Applies the same allowed-set check as for @SafeArray to HttpMethod values. configure reads each
 * method's getValue string into the set, and isValid accepts a single HttpMethod or a List of
 * them. configure must run through initialize before isValid reads the set and the message.
 */
package cn.lorriren.safe.annotation;

import cn.lorriren.safe.support.http.method.HttpMethodProperties.HttpMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import cn.lorriren.safe.util.CollectionHelper;

/**
 * http请求方法校验
 */
public class HttpMethodValidator implements ConstraintValidator<SafeHttpMethod, Object> {
    /**
     * Holds getValue strings, not HttpMethod objects, upper-cased when ignoreCase is on. Each
     * candidate is converted the same way before lookup.
     */
    private final Set<String> allowedValues = new HashSet<>();
    private boolean allowEmpty;
    private boolean ignoreCase;
    private String message;


    public void configure(SafeHttpMethod arrayOf) {
        allowEmpty = arrayOf.allowEmpty();
        ignoreCase = arrayOf.ignoreCase();
        for (HttpMethod value : arrayOf.values()) {
            allowedValues.add(ignoreCase ? value.getValue().toUpperCase() : value.getValue());
        }
        String values = allowedValues.stream().map(String::toString).collect(Collectors.joining(",", "[", "]"));
        this.message = String.format("不允许，有效取值范围%s", values);
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        List<HttpMethod> distinctValueList = new ArrayList<>();
        // 空值
        if (isEmptyValue(value) && allowEmpty) {
            return true;
        }
        // With no methods configured, any input not let through as empty fails with its own
        // message.
        if (allowedValues.isEmpty()) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("@SafeArray未设置有效值范围")
                    .addConstraintViolation();
            return false;
        }
        // Null and inputs of other types add no candidates, so they pass once the allowed set is
        // non-empty.
        if (value instanceof HttpMethod) {
            if (value != null) {
                distinctValueList.add((HttpMethod) value);
            }
        } else if (value instanceof List<?>) {
            List list = (List<?>) value;
            // The list is narrowed by CollectionHelper.distinctNonBlank before the null check. Its
            // elements are then used as HttpMethod.
            List<HttpMethod> disList = CollectionHelper.distinctNonBlank(list);
            for (HttpMethod s : disList) {
                if (s != null) {
                    distinctValueList.add(s);
                }
            }
        }

        boolean allPass = true;
        for (HttpMethod val : distinctValueList) {
            // Example: configured methods whose getValue is "GET" and "POST", with ignoreCase on,
            // store "GET" and "POST". An input whose getValue is "get" is upper-cased to "GET" and
            // found.
            if (!allowedValues.contains(ignoreCase ? val.getValue().toUpperCase() : val.getValue())) {
                allPass = false;
                break;
            }
        }
        if (allPass) {
            return true; // 所有值都在允许的范围内时，放过校验
        } else {
            // The range message is used only when the annotation's message template is empty.
            if (context.getDefaultConstraintMessageTemplate().isEmpty()) {
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate(this.message)
                        .addConstraintViolation();
            }
            return false;
        }
    }

    /**
     * 判断是否为空值
     */
    public boolean isEmptyValue(Object value) {
        if (value instanceof HttpMethod) {
            return null == value || ((HttpMethod) value).getValue().isEmpty();
        } else if (value instanceof List<?>) {
            if (null == value || ((List) value).isEmpty()) {
                return true;
            }
            // A list counts as non-empty once one element is an HttpMethod with a non-empty
            // getValue. Other element types are skipped here.
            for (Object val : ((List) value)) {
                if (val != null && val instanceof HttpMethod && !((HttpMethod) val).getValue().isEmpty()) {
                    return false;
                }
            }
        }
        // Null and any type other than HttpMethod or List count as empty.
        return true;
    }

    @Override
    public void initialize(SafeHttpMethod annotation) {
        configure(annotation);
    }
}
