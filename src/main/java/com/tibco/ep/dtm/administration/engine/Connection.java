package com.tibco.ep.dtm.administration.engine;

import com.kabira.platform.OutParameter;
import com.kabira.platform.Transaction;
import com.kabira.platform.switchadmin.NodeProperties;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationClientConfigImpl;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.comm.SecureCommunicationContextFactory;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Connection to the Node Coordinator
 * Provides an API for sending commands
 */
public class Connection
{
   private static final Logger m_logger = LoggerFactory.getLogger(Connection.class);

   
   // Default algorithm used for TrustManager factory
   private static final String _DEFAULT_TRUST_MANAGER_ALGORITHM = "SunX509";
   
   // Default buffer size
   private static final int _DEFAULT_BUFFER_SIZE = 512;
    
   // Member variables
   private String            m_hostname;
   private int               m_port;
   /**
    * All of these are set by connect(). close() clears only the socket, and closing the socket
    * also closes its streams.
    */
   private TrustManagerFactory m_trustFactory;
   private SSLContext        m_context;
   private SSLSocketFactory  m_socketFactory;
   private SSLSocket         m_socket;
   private OutputStream      m_out;
   private InputStream       m_in;
   
   // Buffer used for reads
   private final ByteArrayOutputStream m_buf;

    
   /*
    * ConnectionException (thrown by connection operations)
    */
   static class ConnectionException extends Exception
   {
      private static final long serialVersionUID = 1L;
      
      ConnectionException(String message)
      {
          super(message);
      }
      
      public ConnectionException(Exception e) 
      {
          super(e);
      }
   }
   
   /*
    * Connection constructor
    */
   Connection(String hostname, int port)
   {
      // Make a copy of hostname and port
      m_hostname = hostname;
      m_port     = port;
      
      // 512 bytes is only the starting capacity; the buffer grows as needed. It is reused for
      // every response and reset at the start of each readResponse().
      m_buf = new ByteArrayOutputStream(_DEFAULT_BUFFER_SIZE);
   }
   
   /*
    * Connection connect
    * Connects to the Node Coordinator
    */
   void connect() throws ConnectionException
   {
      // The order matters: context, factory, socket, options, handshake, then streams. Calling
      // startHandshake() here makes TLS failures appear as a ConnectionException from connect()
      // rather than on the first command. Any IOException closes whatever socket was opened.
      try
      {         
         // Initialise SSL context
         initSSLContext();
         
         // Create a new SSL socket factory
         m_socketFactory = m_context.getSocketFactory();
         
         // Create SSL Socket
         m_socket = (SSLSocket)m_socketFactory.createSocket(m_hostname, m_port);

         // Configure SSL Socket
         m_socket.setKeepAlive(true);
         // Each command is a small request followed by a flush, so Nagle batching would only delay
         // it.
         m_socket.setTcpNoDelay(true);
         
         // SSL handshake
         m_socket.startHandshake();

         // Get input and output streams
         m_out = m_socket.getOutputStream();
         m_in  = m_socket.getInputStream();
         
      } catch (IOException e)
      {
         // Clean up any partially initialised objects
         close();
         
         // Throw exception
         throw new ConnectionException(e);
      }
   }
   
   /*
    * Initialise SSL Context
    */
   private void initSSLContext() throws ConnectionException
   {
      // Check if connect is called in a transaction context
      if (Transaction.isActive())
         initSSLContextInTransaction();
      else
      {
         /* 
          * Execute in a transaction
          */
         new Transaction("Initialize SSLContext")
         {
            /*
             * Perform Transaction
             */
            @Override
            protected void run() throws Rollback
            {
               // run() may throw only Rollback, so the checked exception is stored here. doIt()
               // rethrows it after execute() returns.
               try
               {
                  initSSLContextInTransaction();
               }
               catch (ConnectionException e)
               {
                  m_exception = e;
               }
            }
            void doIt() throws ConnectionException
            {
               execute();
               
               if (m_exception != null)
                  throw m_exception;
            }
            
            ConnectionException m_exception = null;
         }.doIt();
      }
      
   }
   
   /*
    * Initialize SSL Context in transaction
    */
   private void initSSLContextInTransaction() throws ConnectionException
   {
      // Get the name of administration listener secure profile
      String profileName = getAdministrationListenerSecureProfile();
      
      // A zero-length profile name selects the default trust setup built from the certificate
      // file. Any other name must exist in the secure communication registry.
      if (profileName.length() == 0)
         initDefaultSSLContext();
      else
         initSSLContextFromProfile(profileName);
   }
   
   /*
    * Initialize the SSL Context from the specified Secure Communication Profile
    */
   private void initSSLContextFromProfile(String profileName) throws ConnectionException
   {
      // Only SecurityRuntimeException is wrapped here. A missing profile is reported by name
      // instead.
      try
      {
         // Get server configuration for administration listener
         SecureCommunicationServerConfig serverProfile =
            SecureCommunicationConfigRegistry.getInstance().getServerConfig(profileName);

         if (serverProfile == null)
            throw new ConnectionException("Cannot execute the engine management command because " +
                                          "the node's secure communication profile '" + profileName + "' does not exist.");

         // Create client profile based on server profile
         SecureCommunicationClientConfigImpl clientProfile = new SecureCommunicationClientConfigImpl();
         // The client settings are taken from the administration listener's server profile.
         clientProfile.copyOf(serverProfile);
         
         // Create SSLContext from Profile
         m_context = SecureCommunicationContextFactory.createSSLContext(clientProfile);
      }
      catch (SecurityRuntimeException e)
      {
         throw new ConnectionException(e);
      }
   }
   
   /*
    * Initialize default SSL Context
    */
   private void initDefaultSSLContext() throws ConnectionException
   {
      // Every failure is wrapped as a ConnectionException: an unknown algorithm, a certificate
      // that cannot be loaded, or a key store or context error. The context is given trust
      // managers but no key managers, so this side presents no certificate.
      try
      {
         //
         // Default TrustManagerAlgorithm is 'SunX509'
         //
         String algorithm = _DEFAULT_TRUST_MANAGER_ALGORITHM;
         
         //
         // Optionally get a trust manager factory algorithm from the system properties. The default is: "SunX509".
         //
         final String prop  = System.getProperty("ssl.TrustManagerFactory.algorithm");
         // The system property overrides the SunX509 default only when it is set.
         if ( prop != null ) 
         {
            m_logger.debug("{} using custom trust manager factory algorithm {}", m_logger.getName(), prop);
            algorithm = prop;
         }
         
         //
         // Create a trust manager factory for the desired algorithm
         //
         m_trustFactory = TrustManagerFactory.getInstance(algorithm);
         
         //
         // Load the in memory key store with the certificate specified by the
         // "com.tibco.ep.dtm.administration.sslcertificatepath" property
         //
         KeyStore ks = KeyManager.loadKeyStore();
         // loadKeyStore() throws on failure rather than returning null.
         assert(ks != null);
         
         //
         // Initialize the trust manager factory with the in memory key store
         //
         m_trustFactory.init(ks);
     
         //
         // Create default SSL context
         //
         m_context = SSLContext.getInstance("TLS");
         
         //
         // Initialize the SSL context with the trust manager factory's trust managers
         //
         m_context.init(null, m_trustFactory.getTrustManagers(), null);
         
      }
      catch (Exception e) 
      {
         throw new ConnectionException(e);
      }
   }
   
   /*
    * Return the Administration Listener secure communication profile
    */
   String getAdministrationListenerSecureProfile()
   {
      // Must run in a transaction. initSSLContextInTransaction() is always reached inside one.
      OutParameter<String> output = new OutParameter<String>();
      
      // Retrieve NodeSecureCommunicationProfile property from node properties
      NodeProperties.getValue("NodeSecureCommunicationProfile", output);
      
      // Return value
      return output.getValue(); 
   }

   /**
    * Runs in its own transaction. The profile is read on each connect(), so a change affects only
    * later connections.
    */
   static void setAdministrationListenerSecureProfile(final String name)
   {
       new Transaction()
       {
           @Override
           protected void run() throws Transaction.Rollback
           {
               NodeProperties.setValue("NodeSecureCommunicationProfile", name);
           }
       }.execute();
   }

   /*
    * Close socket and connection 
    */
   void close() 
   {
      // Can be called repeatedly or after a failed connect. A failure to close is logged and the
      // socket is still cleared.
      if (m_socket != null) 
      {
         try 
         {
            m_socket.close();
         } catch (IOException e) 
         { 
            m_logger.info("{} failed to close the connection to the node coordinator: {}", m_logger.getName(), e);
         }
         
         m_socket = null;
      }      
   }
   
   /*
    * Send a command and return an array of bytes response
    */
   byte[] sendCommand(String command) throws ConnectionException, IOException
   { 
      assert (command != null);     
      // Wire format: an 8-byte big-endian byte count, then the command bytes. The count is of
      // bytes in the platform default charset, not characters. For example, "abc" is sent as 00 00
      // 00 00 00 00 00 03 followed by 3 bytes.
      m_logger.debug("{} sendCommand [{}]", m_logger.getName(), command);
      
      // Obtain bytes in command
      byte[] buffer = command.getBytes();

      // Write the length of the command as a 64-bit big endian (network byte order) number
      m_out.write(encodeLength(buffer.length));
      
      // Write out the command
      m_out.write(buffer);
      
      // Flush the stream
      m_out.flush();
      
      // Wait for and return response
      return readResponse();
   }

   /*
    * Read response to command
    * Returns response as an array of bytes
    */
   byte[] readResponse() throws ConnectionException, IOException
   {
      // Reset the buffer
      m_buf.reset();
      
      // Read the responses
      String str;
      // A response may span several length-prefixed frames. All frames are gathered until one
      // contains "<ready". The marker is searched in each frame on its own, not in the accumulated
      // buffer.
      do 
      {
        byte[] buffer = readBuffer();
        
        // Write buffer
        m_buf.write(buffer, 0, buffer.length);

        // Check if the response is terminated with '<ready' string
        str = new String(buffer);
        m_logger.debug("{} readResponse [{}]", m_logger.getName(), str);
      }
      while (!str.contains("<ready"));
      
      m_logger.debug("{} readResponse: found ready flag in response buffer.", m_logger.getName());
      
      // Return the full response as an array of bytes
      return m_buf.toByteArray();
   }
   
   /**
    * For example, a length of 300 encodes as 00 00 00 00 00 00 01 2C.
    */
   private byte[] encodeLength(long length)
   {
      // Encode length
      byte[] buf = new byte[LengthSize];
      
      // Wrap in a ByteBuffer
      ByteBuffer bb = ByteBuffer.wrap(buf);
      
      // Set endianess to big endian ('network byte order')
      bb.order(NetworkByteOrder);
      
      // Write length into byte buffer
      bb.putLong(length);
      
      // Extract the array from the wrapped buffer
      byte[] ba = bb.array();
      // wrap() shares the 8-byte array, so array() returns that same array.
      assert ba.length == LengthSize : ba.length;

      m_logger.debug("{} encodeLength length={} encoded request length={}",
                     new Object[] { m_logger.getName(), length, ba });
      
      return ba;
   }
   
   /**
    * This is the inverse of encodeLength(). bytes 00 00 00 00 00 00 01 2C decode to 300.
    */
   private long decodeLength(byte[] buf)
   {
      // Assert that size of data array is expected size
      assert buf.length == LengthSize : buf.length;
      
      // Buffer for the encoded length
      byte[] locbuf = new byte[LengthSize];
      
      // Wrap in a ByteBuffer
      ByteBuffer bb = ByteBuffer.wrap(locbuf);
      
      // Set endianess to big endian ('network byte order')
      bb.order(NetworkByteOrder);
      
      // Write length into byte buffer
      bb.put(buf);
      
      // Read out the value at offset 0 in the long format
      long length = bb.getLong(0);
      
      m_logger.debug("{} decodeLength encoded length={}, length={}",
                     new Object[] { m_logger.getName(), buf, length });
      
      return length;
   }
   
   /*
    * 
    * Read buffer, returns an array of bytes
    * 
    */
   private byte[] readBuffer() throws ConnectionException, IOException
   {
      // Requires a successful connect(). The 8-byte prefix may arrive over several reads. Fewer
      // bytes before the end of stream raise a ConnectionException.
      assert (m_in != null);
      
      // Length buffer 8 bytes for a 64-bit big endian long
      byte[] lenbuf = new byte[LengthSize];
      
      // Number of bytes read
      int count = m_in.readNBytes(lenbuf, 0, LengthSize);
      
      // If result length is not equal to the length buffer size the throw exception
      if (count != LengthSize)
         throw new ConnectionException("Read invalid length (" + count + ")");

      // Extract the length
      int length = (int)decodeLength(lenbuf);
      
      // Create the data buffer
      byte[] data = new byte[length];
      
      // Read data
      for (int cursor = 0 ; cursor < length ; cursor += count)
      {
         assert cursor < length: cursor + ":" + length;
         // read() may return fewer bytes than requested, so the loop continues until the whole
         // frame is read. A zero-length frame returns an empty array without reading.
         count = m_in.read(data, cursor, length - cursor);
         
         if (count < 0)
            throw new IOException("Connection to node terminated during read");
      }
      
      return data;
   }
   
   /*
    *  Network byte order is big endian
    */
   protected static final ByteOrder NetworkByteOrder = ByteOrder.BIG_ENDIAN;
   
   /*
    * Size in bytes of the 64-bit length prefix of each message
    */  
   private static final int LengthSize = 8;
   
}
