/*
 * Runtime-retained annotation for method parameters that carries a key string and an encoding
 * name, which defaults to binary, for reflection code to read.
 */
package me.zennerel.call.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 参数注解，标记一个方法的参数所属key、encoding
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface EncodedParam {

    String value() default "";

    String encoding() default "binary";
}
