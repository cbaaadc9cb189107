package com.tibco.ep.dtm.tunable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/*
 * Stand-in for the node runtime's engine API: the engines of the stand-in node, by scoped name,
 * with their state (running or stopped) and last exit value. The stand-in node coordinator changes
 * them as it starts and stops engines.
 */
public class EngineAPI
{
   private static final Map<String, String> s_states = new TreeMap<String, String>();
   private static final Map<String, String> s_exitCodes = new HashMap<String, String>();

   public static synchronized String[] getEngines()
   {
      return s_states.keySet().toArray(new String[0]);
   }

   /*
    * Null for an engine that the node lacks
    */
   public static synchronized String getEngineState(String scopedName)
   {
      return s_states.get(scopedName);
   }

   /*
    * Null until the engine has exited once
    */
   public static synchronized String getEngineExitCode(String scopedName)
   {
      return s_exitCodes.get(scopedName);
   }

   /*
    * The stand-in node's side: the running administration engine and these application engines,
    * stopped
    */
   public static synchronized void install(List<String> applicationEngines)
   {
      s_states.clear();
      s_exitCodes.clear();
      s_states.put("System::administration", "running");
      for (String name : applicationEngines)
         s_states.put("application::" + name, "stopped");
   }

   public static synchronized void setEngineState(String scopedName, String state)
   {
      s_states.put(scopedName, state);
   }

   public static synchronized void setEngineExitCode(String scopedName, String exitCode)
   {
      s_exitCodes.put(scopedName, exitCode);
   }
}
