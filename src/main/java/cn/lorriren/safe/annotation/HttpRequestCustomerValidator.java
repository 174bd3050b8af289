/*
 * Bean Validation check for a list of custom request entries, run on the list after it passes
 * through CollectionHelper.distinctNonBlank. Each entry must pair its URI with regex values: a
 * blank URI may have no non-blank regex, and a non-blank URI needs at least one. initialize hands
 * off to initAnnotation, which keeps no state, and isValid hands off to checkCustomers.
 */
package cn.lorriren.safe.annotation;

import cn.lorriren.safe.support.http.request.HttpRequestCustomerProperties;
import cn.lorriren.safe.util.CollectionHelper;

import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class HttpRequestCustomerValidator implements ConstraintValidator<SafeHttpRequestCustomer, List<HttpRequestCustomerProperties>> {

    public void initAnnotation(SafeHttpRequestCustomer constraintAnnotation) {

    }

    /**
     * Stops at the first entry that breaks the pairing. For example, uri "/a" with an empty ragex
     * list fails, a blank uri with ragex ["x"] fails, and a blank uri with no regex passes.
     */
    public boolean checkCustomers(List<HttpRequestCustomerProperties> value, ConstraintValidatorContext context) {
        boolean valid = true;
        List<HttpRequestCustomerProperties> list = CollectionHelper.distinctNonBlank(value);
        for (HttpRequestCustomerProperties r : list) {
            if (StringUtils.isBlank(r.getUri())) {
                if (!CollectionHelper.distinctNonBlank(r.getRagex()).isEmpty()) {
                    valid = false;
                    break;
                }
            } else {
                if (CollectionHelper.distinctNonBlank(r.getRagex()).isEmpty()) {
                    valid = false;
                    break;
                }
            }
        }
        return valid;
    }

    @Override
    public boolean isValid(List<HttpRequestCustomerProperties> value, ConstraintValidatorContext context) {
        return checkCustomers(value, context);
    }

    @Override
    public void initialize(SafeHttpRequestCustomer annotation) {
        initAnnotation(annotation);
    }

}
