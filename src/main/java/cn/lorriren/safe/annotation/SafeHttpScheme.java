/*
 * Field constraint checked at runtime by HttpSchemeValidator against HttpScheme values. Each usage
 * can allow empty values, ignore case and list the accepted schemes in values. groups and payload
 * are the standard constraint attributes.
 */
package cn.lorriren.safe.annotation;

import cn.lorriren.safe.support.http.scheme.HttpSchemeProperties.HttpScheme;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Constraint(validatedBy = HttpSchemeValidator.class)
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SafeHttpScheme {
    String message() default "";

    boolean allowEmpty() default true; // 允许空值不参与校验

    boolean ignoreCase() default false;

    HttpScheme[] values() default {};

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
