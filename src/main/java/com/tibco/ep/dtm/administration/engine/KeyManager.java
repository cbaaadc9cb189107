package com.tibco.ep.dtm.administration.engine;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class KeyManager
{
   static KeyStore loadKeyStore() throws Exception
   {
      // An empty in-memory JCEKS store from the SunJCE provider. load(null) initialises it without
      // a file.
      KeyStore ks = KeyStore.getInstance("JCEKS", "SunJCE");
      ks.load(null);

      X509Certificate cert = null;

      //
      // Get the certificate path from the system properties.
      //
      String certPath = System.getProperty("com.tibco.ep.dtm.administration.sslcertificatepath");
      // The path comes from the system property. Any failure to read the certificate is rethrown
      // with a message naming it. The certificate is trusted under the alias "kabiraCA".
      assert(certPath != null);

      // Autoclose the file
      try (InputStream is = new FileInputStream(certPath))
      {
         // Load the certificate from the file
         CertificateFactory cf = CertificateFactory.getInstance("X509");
         cert = (X509Certificate) cf.generateCertificate(is);
      }
      catch (Exception e)
      {
         String msg = "Not able to load the node's X.509 certificate";
         throw new Exception(msg, e);
      }

      //
      // Add the certificate to the key store as a trusted certificate entry.
      //
      ks.setCertificateEntry("kabiraCA", cert);

      return ks;
   }
}
