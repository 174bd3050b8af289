/*
 * Bean Validation check that a String, or each entry of a List of Strings, is one of the values
 * listed on @SafeArray. initialize passes the annotation to configure, which fills the allowed set
 * and the failure message that isValid later reads. isValid lets empty input through when
 * allowEmpty is set, collects the candidates, and fails on the first one outside the set.
 */
package cn.lorriren.safe.annotation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import cn.lorriren.safe.util.CollectionHelper;

public class ArrayValidator implements ConstraintValidator<SafeArray, Object> {

    private final Set<String> allowedValues = new HashSet<>();
    private boolean allowEmpty;
    private boolean ignoreCase;
    private String message;


    public void configure(SafeArray arrayOf) {
        allowEmpty = arrayOf.allowEmpty();
        ignoreCase = arrayOf.ignoreCase();
        for (String value : arrayOf.values()) {
            allowedValues.add(ignoreCase ? value.toUpperCase() : value);
        }
        // Lists the stored values, upper-cased when ignoreCase is on, in the set's iteration order
        // (for example "[A,B]") for the message used when no template is set.
        String values = allowedValues.stream().map(String::toString).collect(Collectors.joining(",", "[", "]"));
        this.message = String.format("不允许，有效取值范围%s", values);
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        List<String> distinctValueList = new ArrayList<>();
        // 空值
        if (isEmptyValue(value) && allowEmpty) {
            return true;
        }
        // With no allowed values configured, any input not let through as empty fails here with
        // its own message in place of the default.
        if (allowedValues.isEmpty()) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("@SafeArray未设置有效值范围")
                    .addConstraintViolation();
            return false;
        }
        // Other types add no candidates and so pass the loop below. A null value is never an
        // instance here, so it also passes once the allowed set is non-empty, even with allowEmpty
        // false.
        if (value instanceof String) {
            if (ignoreCase && value != null) {
                distinctValueList.add(((String) value).toUpperCase());
            } else {
                distinctValueList.add((String) value);
            }
        } else if (value instanceof List<?>) {
            List list = (List<?>) value;
            List<String> disList = CollectionHelper.distinctNonBlank(list);
            for (String s : disList) {
                if (ignoreCase && s != null) {
                    distinctValueList.add(s.toUpperCase());
                } else {
                    distinctValueList.add(s);
                }
            }
        }

        // Example: values {"a","B"} with ignoreCase give the set {A,B}. Input ["a","c"] becomes
        // [A,C]; A is found and C is not, so the result is false.
        boolean allPass = true;
        for (String val : distinctValueList) {
            if (!allowedValues.contains(ignoreCase ? val.toUpperCase() : val)) {
                allPass = false;
                break;
            }
        }
        if (allPass) {
            return true; // 所有值都在允许的范围内时，放过校验
        } else {
            // The range message replaces the default only when the annotation's message template
            // is empty.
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
        if (value instanceof String) {
            return null == value || ((String) value).isEmpty();
        } else if (value instanceof List<?>) {
            if (null == value || ((List) value).isEmpty()) {
                return true;
            }
            // One non-empty element makes the list non-empty. Elements are cast to String, so
            // another non-null element type throws ClassCastException.
            for (Object val : ((List) value)) {
                if (val != null && !((String) val).isEmpty()) {
                    return false;
                }
            }
        }
        // Null, any type other than String or List, and lists holding only null or empty strings
        // all count as empty.
        return true;
    }

    @Override
    public void initialize(SafeArray annotation) {
        configure(annotation);
    }
}
