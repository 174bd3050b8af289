/*
 * Checks that a single HttpScheme, or a List of them, holds only the scheme values allowed by the
 * SafeHttpScheme annotation. initialize goes through initAnnotation, which fills allowedValues
 * once, in upper case when ignoreCase is set, and builds a ready-made rejection message from them.
 * Each isValid call reads these fields. It settles empty input through isEmptyValue, rejects when
 * no allowed values were configured, gathers the schemes into a list and tests each one against
 * the set.
 */
package cn.lorriren.safe.annotation;

import cn.lorriren.safe.support.http.scheme.HttpSchemeProperties;
import cn.lorriren.safe.util.CollectionHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class HttpSchemeValidator implements ConstraintValidator<SafeHttpScheme, Object> {
    private final Set<String> allowedValues = new HashSet();
    private boolean allowEmpty;
    private boolean ignoreCase;
    private String message;

    public void initAnnotation(SafeHttpScheme safeHttpScheme) {
        this.allowEmpty = safeHttpScheme.allowEmpty();
        this.ignoreCase = safeHttpScheme.ignoreCase();
        for (HttpSchemeProperties.HttpScheme httpScheme : safeHttpScheme.values()) {
            // Values are stored upper-cased under ignoreCase, so the lookup in isValid must
            // upper-case the input the same way for the comparison to match.
            this.allowedValues.add(this.ignoreCase ? httpScheme.getValue().toUpperCase() : httpScheme.getValue());
        }
        // The message lists the allowed values joined by commas inside brackets, in HashSet
        // iteration order, for example "[HTTP,HTTPS]".
        String str = this.allowedValues.stream().map(o -> {
            return o.toString();
        }).collect(Collectors.joining(",", "[", "]"));
        this.message = String.format("不允许，有效取值范围%s", str);
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        List<HttpSchemeProperties.HttpScheme> list = new ArrayList();
        // Empty input passes only when allowEmpty is set.
        if (isEmptyValue(value)) {
            return this.allowEmpty;
        }
        // With nothing configured, every non-empty input is rejected, and the annotation's default
        // message is replaced by a fixed one.
        if (this.allowedValues.isEmpty()) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("@SafeArray未设置有效值范围").addConstraintViolation();
            return false;
        }
        if (value instanceof HttpSchemeProperties.HttpScheme) {
            if (null != value) {
                list.add((HttpSchemeProperties.HttpScheme) value);
            }
        } else if (value instanceof List) {
            // Elements are cast to HttpScheme, so the list is expected to hold only that type.
            for (Object item : CollectionHelper.distinctNonBlank((List) value)) {
                HttpSchemeProperties.HttpScheme httpScheme = (HttpSchemeProperties.HttpScheme) item;
                if (null != httpScheme) {
                    list.add(httpScheme);
                }
            }
        }
        // One value outside the allowed set fails the whole input.
        boolean allowed = true;
        for (HttpSchemeProperties.HttpScheme httpScheme : list) {
            if (!this.allowedValues.contains(this.ignoreCase ? httpScheme.getValue().toUpperCase() : httpScheme.getValue())) {
                allowed = false;
                break;
            }
        }
        if (!allowed) {
            // The built message is used only when the annotation supplies no message template of
            // its own. Otherwise the default violation is reported as is.
            if (context.getDefaultConstraintMessageTemplate().isEmpty()) {
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate(this.message).addConstraintViolation();
            }
            return false;
        }
        return true;
    }

    /**
     * Counts as empty: a scheme whose value is an empty string, a list with no element that is an
     * HttpScheme with a non-empty value, and any other type. Null also counts, because instanceof
     * is false for null and control falls through to the final return.
     */
    public boolean isEmptyValue(Object o) {
        if (o instanceof HttpSchemeProperties.HttpScheme) {
            return null == o || ((HttpSchemeProperties.HttpScheme) o).getValue().isEmpty();
        }
        if (o instanceof List) {
            if (null == o || ((List) o).isEmpty()) {
                return true;
            }
            for (Object obj : (List) o) {
                if (obj != null && (obj instanceof HttpSchemeProperties.HttpScheme) && !((HttpSchemeProperties.HttpScheme) obj).getValue().isEmpty()) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public void initialize(SafeHttpScheme annotation) {
        initAnnotation(annotation);
    }
}
