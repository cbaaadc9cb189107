package com.kabira.platform.ktvmadmin.engine;

import java.util.Date;

/*
 * Stand-in for the node runtime's record of one application engine. The string fields start empty;
 * com.tibco.ep.dtm.engine.Engine creates the records.
 */
public class EngineRecord
{
   public String name = "";
   public State state;
   public String buildType = "";
   public String classPath = "";
   public String debuggerAddress = "";
   public boolean debuggerEnabled;
   public String eventFlowFragmentURI = "";
   public String liveViewFragmentURI = "";
   public String liveViewFragmentSecureURI = "";
   public String fragmentIdentifier = "";
   public String fragmentType = "";
   public String fragmentVersion = "";
   public String javaHome = "";
   public String javaLibraryPath = "";
   public String engineDataArea = "";
   public String jmxServiceAddress = "";
   public String jmxServiceState = "";
   public String jmxServiceURL = "";
   public String jvmOptions = "";
   public String shutdownTimeoutSeconds = "";
   public String target = "";
   public String targetParameters = "";
   public String suspendType = "";
   public Date installTimestamp;
   public Date startTimestamp;
   public Date stopTimestamp;
   public CachedEngineState cachedEngineState;
}
