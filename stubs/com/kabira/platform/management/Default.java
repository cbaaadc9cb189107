package com.kabira.platform.management;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/*
 * Stand-in for the management framework's default value of a command parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Default
{
   String value();
}
