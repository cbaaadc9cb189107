package com.kabira.platform.management;

/*
 * Stand-in for the management framework's kinds of managed entity.
 */
public enum ManagedEntity
{
   ENGINE
}
