package com.tibco.ep.security.comm;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the security library's registry of secure communication profiles, by name. The host
 * or a test adds the server profiles.
 */
public class SecureCommunicationConfigRegistry
{
   private static final SecureCommunicationConfigRegistry s_instance = new SecureCommunicationConfigRegistry();

   private final Map<String, SecureCommunicationServerConfig> m_serverConfigs =
      new HashMap<String, SecureCommunicationServerConfig>();

   public static SecureCommunicationConfigRegistry getInstance()
   {
      return s_instance;
   }

   /*
    * Null when no server profile has that name
    */
   public synchronized SecureCommunicationServerConfig getServerConfig(String name)
   {
      return m_serverConfigs.get(name);
   }

   public synchronized void addServerConfig(String name, SecureCommunicationServerConfig config)
   {
      m_serverConfigs.put(name, config);
   }
}
