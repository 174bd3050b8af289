/*
 * Declares a Bean Validation constraint on fields, kept at runtime and checked by
 * ClassNameValidator, with a default message saying the value is not a valid class name.
 */
package cn.lorriren.safe.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Constraint(validatedBy = ClassNameValidator.class)
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SafeClass {
    String message() default "不是有效的类名";

    boolean allowNull() default true; // 允许空值不参与校验

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
