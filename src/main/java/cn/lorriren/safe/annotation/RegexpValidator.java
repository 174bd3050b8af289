/*
 * Validates a String, or a List of Strings, against the regexp from the SafeRegexp annotation,
 * which initialize stores through initAnnotation. Empty input returns allowEmpty. Otherwise every
 * non-blank element must match the whole pattern, and a null or empty regexp makes any non-empty
 * input invalid.
 */
package cn.lorriren.safe.annotation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class RegexpValidator implements ConstraintValidator<SafeRegexp, Object> {

    private boolean allowEmpty;
    private String regexp;

    public void initAnnotation(SafeRegexp regexpAnnotation) {
        this.allowEmpty = regexpAnnotation.allowEmpty();
        this.regexp = regexpAnnotation.regexp();
    }

    public boolean isValid(Object value, ConstraintValidatorContext context) {
        List<String> list = new ArrayList<>();
        if (isEmptyValue(value)) {
            return this.allowEmpty;
        }
        if (value instanceof String) {
            list.add((String) value);
        } else if (value instanceof List) {
            // An unchecked cast, so the list elements are assumed to be Strings.
            list.addAll((List<String>) value);
        }
        if (null != regexp && !regexp.isEmpty()) {
            for (String s : list) {
                // Blank elements are skipped, and Pattern.matches needs the entire string to
                // match. With regexp "\\d+", ["12", " "] passes and ["12a"] fails.
                if (StringUtils.isNoneBlank(s) && !Pattern.matches(this.regexp, s)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Counts as empty: an empty string, an empty list, a list whose elements are all null or
     * empty, and any other type including null. List elements are cast to String.
     */
    public boolean isEmptyValue(Object object) {
        if (object instanceof String) {
            return null == object || ((String) object).isEmpty();
        }
        if (object instanceof List) {
            if (null == object || ((List) object).isEmpty()) {
                return true;
            }
            for (Object obj : (List) object) {
                if (obj != null && !((String) obj).isEmpty()) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public void initialize(SafeRegexp annotations) {
        this.initAnnotation(annotations);
    }

}
