package com.kabira.platform.ktvmadmin.engine;

/*
 * Stand-in for the node runtime's cached engine states.
 */
public enum CachedEngineState
{
   NotApplicable,
   Idle
}
