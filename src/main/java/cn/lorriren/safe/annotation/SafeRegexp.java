/*
 * Field constraint checked by RegexpValidator. It carries an error message, a flag that lets empty
 * values skip the check, and a pattern, plus the usual groups and payload members.
 */
package cn.lorriren.safe.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Constraint(validatedBy = RegexpValidator.class)
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SafeRegexp {
    String message() default "URI地址以/开头";

    boolean allowEmpty() default true; // 允许空值不参与校验

    // "\\S" stands for one non-whitespace character. How the pattern is applied is up to
    // RegexpValidator.
    String regexp() default "\\S";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
