/*
 * Bean Validation check that rejects missing or blank values. isValid sets a flag meaning "empty"
 * per input type and returns its negation; configure does nothing. allEmpty and
 * hasMismatchedUriRegexp filter HttpRequestCustomerProperties entries whose uri and regex settings
 * don't pair up.
 */
package cn.lorriren.safe.annotation;

import cn.lorriren.safe.support.http.request.HttpRequestCustomerProperties;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

import cn.lorriren.safe.util.CollectionHelper;

public class NotNullValidator implements ConstraintValidator<SafeNotNull, Object> {

    public void configure(SafeNotNull safeNull) {
    }

    @Override
    public boolean isValid(Object object, ConstraintValidatorContext context) {
        // pass means "empty". The result is its negation, so null, an empty String, an empty List
        // and any type not handled below are all invalid.
        boolean pass = true;
        if (object == null) {
            pass = true;
        } else {
            if (object instanceof String) {
                pass = StringUtils.isEmpty((String) object);
            } else if (object instanceof List) {
                List list = (List) object;
                if (list.isEmpty()) {
                    pass = true; // 空数据不校验
                } else {
                    // A non-empty list is valid only if CollectionHelper.distinctNonBlank leaves
                    // at least one entry.
                    List<HttpRequestCustomerProperties> httpRequestCustomerProperties = CollectionHelper.distinctNonBlank(list);
                    pass = httpRequestCustomerProperties.isEmpty();
                }
            } else if (object instanceof HttpRequestCustomerProperties) {
                // A single HttpRequestCustomerProperties object is always valid.
                pass = false;
            }
        }
        return !pass;
    }

    /**
     * Returns true when no distinct non-blank entry is left once those where only one of uri and
     * regex is set have been dropped.
     */
    public boolean allEmpty(List<HttpRequestCustomerProperties> properties) {
        List<HttpRequestCustomerProperties> httpRequestCustomerProperties = CollectionHelper.distinctNonBlank(properties);
        List<HttpRequestCustomerProperties> allValid = new ArrayList<>();
        // 过滤ragex与uri不匹配的情况
        for (HttpRequestCustomerProperties property : httpRequestCustomerProperties) {

            if (hasMismatchedUriRegexp(property)) {
                continue;
            }
            allValid.add(property);
        }
        return allValid.isEmpty();

    }

    /**
     * True when exactly one of uri and the ragex list is set. Examples are uri "/a" with no regex
     * entries, or regex entries with a blank uri.
     */
    public boolean hasMismatchedUriRegexp(HttpRequestCustomerProperties property) {
        if (StringUtils.isBlank(property.getUri()) && !CollectionHelper.distinctNonBlank(property.getRagex()).isEmpty()) {
            return true;
        }
        if (!StringUtils.isBlank(property.getUri()) && CollectionHelper.distinctNonBlank(property.getRagex()).isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public void initialize(SafeNotNull annotation) {
        configure(annotation);
    }
}
