package com.kabira.platform.node;

import com.kabira.platform.ktvmadmin.engine.EngineRecord;
import com.kabira.platform.ktvmadmin.engine.State;
import com.tibco.ep.dtm.engine.Engine;
import com.tibco.ep.dtm.tunable.EngineAPI;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Stand-in for the node coordinator, the node's server that commands its engines. It listens with
 * TLS on a loopback port, with the key pair and certificate kept in stubs/coordinator.p12 (the
 * certificate alone in stubs/coordinator.crt). Each request and response frame is an 8-byte
 * big-endian length, then the bytes; every response ends with a frame holding <ready/>. Engines
 * are those of EngineAPI; as an engine would on a node, one that starts or stops updates its
 * engine record.
 */
public class NodeCoordinator implements AutoCloseable
{
   private static final Logger m_logger = LoggerFactory.getLogger(NodeCoordinator.class);

   /** The coordinator's key store and its password */
   static final String KEY_STORE = "stubs/coordinator.p12";
   static final String KEY_STORE_PASSWORD = "coordinator";

   /** The coordinator's certificate, as the node hands it to its administration engine */
   static final String CERTIFICATE = "stubs/coordinator.crt";

   private static final String RUNNING = "running";
   private static final String STOPPED = "stopped";

   private final ServerSocket m_serverSocket;

   NodeCoordinator() throws Exception
   {
      KeyStore keyStore = KeyStore.getInstance(new File(KEY_STORE), KEY_STORE_PASSWORD.toCharArray());
      KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyFactory.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keyFactory.getKeyManagers(), null, null);
      m_serverSocket = context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());

      Thread acceptor = new Thread(this::accept, "node coordinator");
      acceptor.setDaemon(true);
      acceptor.start();
   }

   int getPort()
   {
      return m_serverSocket.getLocalPort();
   }

   @Override
   public void close() throws IOException
   {
      m_serverSocket.close();
   }

   /*
    * Serves each connection on a thread of its own until the server socket closes
    */
   private void accept()
   {
      while (!m_serverSocket.isClosed())
      {
         try
         {
            Socket socket = m_serverSocket.accept();
            Thread session = new Thread(() -> serve(socket), "node coordinator session");
            session.setDaemon(true);
            session.start();
         }
         catch (IOException e)
         {
            m_logger.debug("{} stopped accepting: {}", m_logger.getName(), e.toString());
         }
      }
   }

   /*
    * Answers the commands of one connection; all but swcoord:authenticate need a user
    */
   private void serve(Socket socket)
   {
      try (socket)
      {
         DataInputStream in = new DataInputStream(socket.getInputStream());
         OutputStream out = socket.getOutputStream();
         String user = null;
         while (true)
         {
            byte[] request;
            try
            {
               request = new byte[(int) in.readLong()];
            }
            catch (EOFException e)
            {
               return;
            }
            in.readFully(request);

            String[] words = new String(request).trim().split(" +");
            String response;
            if (words[0].equals("swcoord:authenticate") && words.length == 2)
            {
               user = words[1];
               response = info("User " + user + " authenticated");
            }
            else if (user == null)
               response = error("Not authenticated");
            else
               response = answer(words);

            writeFrame(out, response);
            writeFrame(out, "<ready/>");
            out.flush();
         }
      }
      catch (IOException e)
      {
         m_logger.debug("{} connection ended: {}", m_logger.getName(), e.toString());
      }
   }

   private String answer(String[] words) throws IOException
   {
      if (words[0].equals("switch:loadActivateAppConfig"))
         return info("Application configuration loaded and activated");
      if (!words[0].startsWith("swcoord:eng"))
         return error("Unknown command " + words[0]);
      if (words.length < 2)
         return error(words[0] + " needs an engine name");

      String engine = words[1];
      String state = EngineAPI.getEngineState(engine);
      if (state == null)
         return error("Engine " + engine + " does not exist");

      switch (words[0])
      {
         case "swcoord:engstatus":
            String exitValue = EngineAPI.getEngineExitCode(engine);
            return "<engstate><state>" + state + "</state><exitvalue>" + (exitValue == null ? "" : exitValue)
                   + "</exitvalue></engstate>";

         case "swcoord:engstart":
            if (state.equals(RUNNING))
               return error("Engine " + engine + " is already running");
            EngineAPI.setEngineState(engine, RUNNING);
            updateRecord(engine, State.Started);
            return info("Engine " + engine + " started");

         case "swcoord:engterminate":
            if (!state.equals(RUNNING))
               return error("Engine " + engine + " is not running");
            EngineAPI.setEngineState(engine, STOPPED);
            EngineAPI.setEngineExitCode(engine, "0");
            updateRecord(engine, State.Stopped);
            return info("Engine " + engine + " terminated");

         case "swcoord:engsuspend":
            if (state.equals(RUNNING))
               return error("Engine " + engine + " is running");
            if (words.length < 4 || !words[3].matches("[0-9]{1,5}"))
               return error("swcoord:engsuspend needs SUSPENDJVM and a debug port");
            int port = Integer.parseInt(words[3]);
            if (port == 0)
            {
               try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
               {
                  port = free.getLocalPort();
               }
            }
            return "<debugPort>" + port + "</debugPort>";

         default:
            return error("Unknown command " + words[0]);
      }
   }

   /*
    * What an application engine does to its own record as it starts or stops
    */
   private void updateRecord(String engine, State state)
   {
      EngineRecord record = Engine.getEngineRecord(engine.substring(engine.indexOf("::") + 2));
      if (record == null)
         return;
      record.state = state;
      if (state == State.Started)
         record.startTimestamp = new Date();
      else
         record.stopTimestamp = new Date();
   }

   private static String info(String message)
   {
      return "<info><message>" + message + "</message></info>";
   }

   private static String error(String message)
   {
      return "<error><message>" + message + "</message></error>";
   }

   private static void writeFrame(OutputStream out, String frame) throws IOException
   {
      byte[] bytes = frame.getBytes();
      out.write(ByteBuffer.allocate(8 + bytes.length).putLong(bytes.length).put(bytes).array());
   }
}
