package com.tibco.ep.security.comm;

/*
 * Stand-in for the security library's client side of a secure communication profile: it trusts the
 * certificates of the key store it copies from a server profile.
 */
public class SecureCommunicationClientConfigImpl
{
   String m_trustStorePath;
   String m_trustStorePassword;

   public void copyOf(SecureCommunicationServerConfig serverConfig)
   {
      m_trustStorePath = serverConfig.m_keyStorePath;
      m_trustStorePassword = serverConfig.m_keyStorePassword;
   }
}
