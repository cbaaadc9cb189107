package com.kabira.platform.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/*
 * Stand-in for the management framework's annotation naming a target; Target.register reads it.
 */
@Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(ElementType.TYPE)
public @interface ManagementTarget
{
   String name();

   String description();

   ManagedEntity[] managedEntities();
}
