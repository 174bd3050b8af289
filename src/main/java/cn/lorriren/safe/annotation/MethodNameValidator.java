/*
 * Bean Validation check that a String made of a class name, a dot and a method name refers to a
 * public method of a loadable class. configure, called from initialize, stores allowNull and the
 * failure message. methodExists loads the class and scans its methods by name only, so any
 * overload matches.
 */
package cn.lorriren.safe.annotation;

import java.lang.reflect.Method;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class MethodNameValidator implements ConstraintValidator<SafeMethod, String> {

    private boolean allowNull;
    private String message;


    public void configure(SafeMethod Method) {
        this.allowNull = Method.allowNull();
        this.message = Method.message();
    }

    public boolean methodExists(final String fullMethodName, final ConstraintValidatorContext context) {

        if ((null == fullMethodName || fullMethodName.length() == 0) && this.allowNull) {
            return true;
        }
        // 不允许空值时，空值同样按方法名校验
        String classFullName = StringUtils.defaultString(StringUtils.substringBeforeLast(fullMethodName, "."));
        // The class part comes before the last dot and the method part after it. For example,
        // "java.lang.String.length" gives "java.lang.String" and "length". With no dot, the whole
        // string is the class name and the method name is empty.
        String methodName = StringUtils.substringAfterLast(fullMethodName, ".");
        Class<?> clazz = null;

        try {
            clazz = getClass().getClassLoader().loadClass(classFullName);
        } catch (ClassNotFoundException e) {
            try {
                clazz = ClassLoader.getSystemClassLoader().loadClass(classFullName);
            } catch (ClassNotFoundException e1) {
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate(this.message)
                        .addConstraintViolation();
                return false;
            }
        }

        if (clazz != null) {
            // getMethods returns public methods, inherited ones included, so a non-public method
            // is not found.
            Method[] allMethods = clazz.getMethods();
            for (Method method : allMethods) {
                if (StringUtils.equals(method.getName(), methodName)) {
                    return true;//找到接口不提示校验失败
                }
            }

        }
        // A loaded class without the named method fails with the default violation, not the
        // configured message.
        return false;
    }

    @Override
    public boolean isValid(String object, ConstraintValidatorContext context) {
        return methodExists(object,context);
    }

    @Override
    public void initialize(SafeMethod annotation) {
        configure(annotation);
    }
}
