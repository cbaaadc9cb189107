package com.kabira.platform.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/*
 * Stand-in for the management framework's annotation marking a target's command method.
 */
@Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(ElementType.METHOD)
public @interface Command
{
   String description();

   boolean visible() default true;
}
