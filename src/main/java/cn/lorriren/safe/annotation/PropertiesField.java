/*
 * Runtime-retained marker for fields, with an optional string value that defaults to empty.
 */
package cn.lorriren.safe.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PropertiesField {
    String value() default "";
}
