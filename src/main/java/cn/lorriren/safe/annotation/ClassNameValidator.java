/*
 * Bean Validation check that a String names a class that can be loaded at run time. configure,
 * called from initialize, stores the allowNull flag and the message used on failure.
 */
package cn.lorriren.safe.annotation;


import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class ClassNameValidator implements ConstraintValidator<SafeClass, String> {

    private boolean allowNull;

    private String message;


    public void configure(SafeClass safeClass) {
        this.allowNull = safeClass.allowNull();
        // This message replaces the default violation text whenever the class can't be found.
        this.message = safeClass.message();
    }

    public boolean classExists(final String className, final ConstraintValidatorContext context) {

        // Empty or null passes only when allowNull is set; otherwise loading the empty name fails
        // and gives the violation.
        if ((null == className || className.length() == 0) && this.allowNull) {
            return true;
        }
        // 不允许空值时，空值同样按类名校验
        try {
            // The validator's own class loader is tried first. The configured message becomes the
            // only violation only if both this loader and then the system class loader throw
            // ClassNotFoundException.
            getClass().getClassLoader().loadClass(StringUtils.defaultString(className));
        } catch (ClassNotFoundException e) {
            try {
                ClassLoader.getSystemClassLoader().loadClass(StringUtils.defaultString(className));
            } catch (ClassNotFoundException e1) {
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate(this.message)
                        .addConstraintViolation();
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isValid(String object, ConstraintValidatorContext context) {
        return classExists(object,context);
    }

    @Override
    public void initialize(SafeClass annotation) {
        configure(annotation);
    }
}
