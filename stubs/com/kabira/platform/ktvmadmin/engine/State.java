package com.kabira.platform.ktvmadmin.engine;

/*
 * Stand-in for the node runtime's engine record states.
 */
public enum State
{
   Installed,
   Started,
   Stopped,
   Suspended
}
