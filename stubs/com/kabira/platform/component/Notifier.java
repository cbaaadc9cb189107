package com.kabira.platform.component;

/*
 * Stand-in for the node runtime's component notifier: the node creates a component's subclass and
 * calls these as the component loads and unloads.
 */
public abstract class Notifier
{
   public void preConfigurationInitialize()
   {
   }

   public void postConfigurationTerminate()
   {
   }
}
