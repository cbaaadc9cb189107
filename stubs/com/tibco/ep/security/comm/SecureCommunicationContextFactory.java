package com.tibco.ep.security.comm;

import com.tibco.ep.security.SecurityRuntimeException;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/*
 * Stand-in for the security library's factory of TLS contexts from secure communication profiles.
 */
public class SecureCommunicationContextFactory
{
   /*
    * A TLS context that trusts the certificates in the client profile's trust store
    */
   public static SSLContext createSSLContext(SecureCommunicationClientConfigImpl clientConfig)
   {
      try
      {
         KeyStore trustStore = KeyStore.getInstance(new File(clientConfig.m_trustStorePath),
                                                    clientConfig.m_trustStorePassword.toCharArray());
         TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         trustFactory.init(trustStore);
         SSLContext context = SSLContext.getInstance("TLS");
         context.init(null, trustFactory.getTrustManagers(), null);
         return context;
      }
      catch (Exception e)
      {
         throw new SecurityRuntimeException("Cannot create a TLS context from trust store "
                                            + clientConfig.m_trustStorePath + ": " + e.getMessage(), e);
      }
   }
}
