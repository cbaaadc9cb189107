package com.tibco.ep.security.comm;

/*
 * Stand-in for the security library's server side of a secure communication profile: the key store
 * file that holds the server's key and certificate, and its password.
 */
public class SecureCommunicationServerConfig
{
   final String m_keyStorePath;
   final String m_keyStorePassword;

   public SecureCommunicationServerConfig(String keyStorePath, String keyStorePassword)
   {
      m_keyStorePath = keyStorePath;
      m_keyStorePassword = keyStorePassword;
   }
}
