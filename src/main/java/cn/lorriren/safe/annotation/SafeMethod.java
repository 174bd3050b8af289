/*
 * Field constraint checked at runtime by MethodNameValidator. allowNull defaults to true, and the
 * default message is reported when validation fails. groups and payload are the standard
 * constraint attributes.
 */
package cn.lorriren.safe.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Constraint(validatedBy = MethodNameValidator.class)
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SafeMethod {
    String message() default "不是有效的方法名";

    boolean allowNull() default true; // 允许空值不参与校验

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
