/*
 * Declares a field constraint, kept at runtime and checked by HttpMethodValidator. Its values are
 * constants of the HttpMethod enum from HttpMethodProperties, so only those methods can be listed.
 * Like every constraint, it carries message, groups and payload.
 */
package cn.lorriren.safe.annotation;

import cn.lorriren.safe.support.http.method.HttpMethodProperties.HttpMethod;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Constraint(validatedBy = HttpMethodValidator.class)
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SafeHttpMethod {
    String message() default "";

    boolean allowEmpty() default true; // 允许空值不参与校验

    boolean ignoreCase() default false;

    HttpMethod[] values() default {};

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
