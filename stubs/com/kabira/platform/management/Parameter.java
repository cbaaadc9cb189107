package com.kabira.platform.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/*
 * Stand-in for the management framework's annotation naming a command parameter; a value that the
 * user leaves out takes the first defaultValue, if any.
 */
@Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(ElementType.PARAMETER)
public @interface Parameter
{
   String name();

   String description();

   boolean required();

   Default[] defaultValue() default {};
}
