/*
 * JUnit tests of the engine management target, driven end to end through
 * com.kabira.platform.node.Node. Each test gets a new Node and sends it command lines such as
 * "start engine name=e1". It then checks the returned Target.Outcome for completion, for an exact
 * or partial message, and for the columns and row values of "display engine". Engine state carries
 * from command to command within a test, so the order of steps in each test matters. One test runs
 * its own TLS server and feeds EngineManagement a framed reply that is split across writes.
 */
package com.tibco.ep.dtm.administration.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.management.Target;
import com.kabira.platform.node.Node;
import com.kabira.platform.switchadmin.NodeProperties;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/*
 * The engine target's commands, run as the stand-in host runs them: the node has application
 * engines e1 and e2 besides System::administration, and start, stop and suspend drive the
 * stand-in node coordinator over TLS.
 */
public class EngineTargetTest
{
   /**
    * Created before and closed after every test; its constructor runs "initialize engine", so
    * every test begins with records for e1 and e2 in the Installed state.
    */
   Node m_node;

   /**
    * The Node constructor also resets the NodeState node property and the administration system
    * properties that some tests change, such as the certificate path. If its initialize fails it
    * throws, and the test errors before its body runs.
    */
   @BeforeEach
   void loadComponent() throws Exception
   {
      m_node = new Node(List.of("e1", "e2"));
   }

   @AfterEach
   void unloadComponent() throws Exception
   {
      m_node.close();
   }

   /*
    * Runs a command that must complete
    */
   Target.Outcome completed(String command)
   {
      Target.Outcome outcome = m_node.run(command);
      // The outcome's message is the assertion text, so a command that fails unexpectedly reports
      // why.
      assertTrue(outcome.isCompleted(), command + ": " + outcome.getMessage());
      return outcome;
   }

   /*
    * Runs a command that must fail and returns its message
    */
   String failure(String command)
   {
      Target.Outcome outcome = m_node.run(command);
      // Only outcomes are checked here: a malformed line makes Node.run throw
      // IllegalArgumentException instead, which ends the test as an error.
      assertFalse(outcome.isCompleted(), command);
      return outcome.getMessage();
   }

   void failed(String command, String message)
   {
      // Exact match, so any change of wording in the target's messages breaks these tests.
      assertEquals(message, failure(command));
   }

   /**
    * Substring match, for messages whose full text is longer than what the test fixes, such as one
    * naming a key store path.
    */
   void failedWith(String command, String part)
   {
      String message = failure(command);
      assertTrue(message.contains(part), message);
   }

   List<String> names()
   {
      List<String> names = new ArrayList<String>();
      // Column 0 of each row of the plain display is the engine name, and the list keeps the row
      // order, so right after setup it is [e1, e2].
      for (String[] row : completed("display engine").getRows())
         names.add(row[0]);
      return names;
   }

   /*
    * The value in the named column of a one-engine display
    */
   String value(String engine, String column)
   {
      // The column is found by name in the detailed output and then read from row 0, the one
      // engine displayed. A missing column ends in an AssertionError naming it, and a display with
      // no rows would throw at get(0).
      Target.Outcome outcome = completed("display engine name=" + engine + " detailed=true");
      for (int i = 0; i < outcome.getColumns().size(); i++)
      {
         if (outcome.getColumns().get(i).getName().equals(column))
            return outcome.getRows().get(0)[i];
      }
      throw new AssertionError("No column " + column);
   }

   @Test
   void unloadingRemovesTheTarget() throws Exception
   {
      // After close, execute finds no target registered under "engine", so the message is "Unknown
      // target " followed by the target name.
      completed("display engine");
      m_node.close();
      failed("display engine", "Unknown target engine");
   }

   @Test
   void initializeRecordsOnlyTheApplicationEngines()
   {
      // Engine x is accepted on its own, yet after initializing all only e1 and e2 are listed, so
      // a full initialize leaves x out and never lists System::administration.
      completed("initialize engine name=x");
      completed("initialize engine");
      assertEquals(List.of("e1", "e2"), names());
   }

   @Test
   void initializeOneEngineByPlainOrApplicationName()
   {
      // Removing all first makes the list show just the engines initialized here. The
      // application:: prefix is dropped from e4's listed name, while a System:: name is refused.
      completed("remove engine");
      completed("initialize engine name=e3");
      completed("initialize engine name=application::e4");
      assertEquals(List.of("e3", "e4"), names());
      failed("initialize engine name=System::x", "Engine System::x is not an application engine");
   }

   @Test
   void removeOneOrAll()
   {
      completed("remove engine name=e1");
      assertEquals(List.of("e2"), names());
      // Removal also accepts the application:: form of the name, and removing all after a full
      // initialize again leaves nothing.
      completed("remove engine name=application::e2");
      assertEquals(List.of(), names());
      completed("initialize engine");
      completed("remove engine");
      assertEquals(List.of(), names());
   }

   @Test
   void displayShowsANewRecord()
   {
      // The detailed row holds 27 values against the 23 columns of the plain display.
      assertEquals(23, completed("display engine").getColumns().size());
      assertEquals(27, completed("display engine name=e1 detailed=true").getRows().get(0).length);
      assertEquals("Installed", value("e1", "State"));
      assertEquals("Not Available", value("e1", "Build Type"));
      // Fields not yet set show as empty strings or as fixed texts such as "Not Available" and
      // "None", never as null.
      assertEquals("", value("e1", "Start Timestamp"));
      assertEquals("", value("e1", "Exit Status"));
      assertEquals("Not Enabled", value("e1", "Debugger Port"));
      assertEquals("None", value("e1", "Suspend Type"));
      assertEquals("Not Available", value("e1", "Cached Engine State"));
      // Install time is printed in UTC, so only the zone suffix is fixed.
      assertTrue(value("e1", "Install Timestamp").endsWith(" +0000 UTC"));
      failed("display engine name=nosuch", "Engine nosuch does not exist");
   }

   @Test
   void startOneThenAll()
   {
      completed("start engine name=e1");
      assertEquals("Started", value("e1", "State"));
      assertNotEquals("", value("e1", "Start Timestamp"));
      // Starting e1 again by name is refused, but the start of all engines that follows still
      // completes and brings e2 to Started.
      failed("start engine name=e1", "Not able to start engine e1: engine is already running");
      completed("start engine");
      assertEquals("Started", value("e2", "State"));
   }

   @Test
   void startFailsWhenTheNodeOrTheEngineCannotStart()
   {
      // NodeProperties is shared state. With NodeState other than running the command fails before
      // any engine is touched, and the value is set back to running for the rest of the test.
      NodeProperties.setValue("NodeState", "stopped");
      failed("start engine name=e1", "Cannot execute this command because the node is not started.");
      NodeProperties.setValue("NodeState", "running");
      // e9 gets a record, but the coordinator knows only e1 and e2 from EngineAPI. It therefore
      // answers "Engine application::e9 does not exist", and the target puts its own prefix before
      // that text.
      completed("initialize engine name=e9");
      failed("start engine name=e9", "Not able to start engine e9: Engine application::e9 does not exist");
   }

   @Test
   void stopOne()
   {
      completed("start engine name=e1");
      completed("stop engine name=e1");
      assertEquals("Stopped", value("e1", "State"));
      // The coordinator records exit code "0" and a stop time when it terminates a running engine;
      // e2 was never started, so stopping it is refused.
      assertEquals("0", value("e1", "Exit Status"));
      assertNotEquals("", value("e1", "Stop Timestamp"));
      failed("stop engine name=e2", "Not able to stop engine e2: engine is not running");
   }

   @Test
   void suspendedEngineShowsItsPortAndIsClearedByStop()
   {
      // type=fragment shows as "Fragment" and the given port is kept. With e2 Suspended, starting
      // all fails on e2, and stop returns it to Stopped with Suspend Type back to "None".
      completed("suspend engine name=e2 debugport=5005 type=fragment");
      assertEquals("Suspended", value("e2", "State"));
      assertEquals("5005", value("e2", "Debugger Port"));
      assertEquals("Fragment", value("e2", "Suspend Type"));
      failed("start engine", "e2 cannot be started from the Suspended state");
      completed("stop engine name=e2");
      assertEquals("Stopped", value("e2", "State"));
      assertEquals("None", value("e2", "Suspend Type"));
   }

   @Test
   void suspendAllTakesFreePorts()
   {
      // With e1 and e2 both Installed, one explicit port for all would be shared by two engines,
      // so the command is refused.
      failed("suspend engine debugport=5005", "The same debug port may not be used for multiple engines");
      // Without debugport or type, each engine is suspended as "JVM" on a positive port.
      completed("suspend engine");
      assertEquals("JVM", value("e1", "Suspend Type"));
      assertTrue(Integer.parseInt(value("e1", "Debugger Port")) > 0);
      // Once both are Suspended, none is left in Installed or Stopped, and e1 by name is refused
      // for the same reason.
      failed("suspend engine", "No suspendable engines found.");
      failed("suspend engine name=e1",
             "Engine e1 either doesn't exist or isn't in the Installed or Stopped state.");
      // 70000 lies above 65535, the highest TCP port, and is refused.
      failed("suspend engine debugport=70000", "70000 is an invalid value for debugport");
      completed("initialize engine name=e9");
      failed("suspend engine name=e9",
             "Not able to suspend engine e9: Engine application::e9 does not exist");
      // The failed suspend left e9's record Installed.
      assertEquals("Installed", value("e9", "State"));
   }

   /*
    * A coordinator that sends a response's length prefix in two TLS records, with an error before
    * an info message
    */
   @Test
   void splitResponseWithAnErrorFailsTheCommand() throws Exception
   {
      // The server below uses the same key store and password as NodeCoordinator, so it presents
      // the same key pair to EngineManagement.
      KeyStore keyStore = KeyStore.getInstance(new File("stubs/coordinator.p12"), "coordinator".toCharArray());
      String algorithm = KeyManagerFactory.getDefaultAlgorithm();
      KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(algorithm);
      keyFactory.init(keyStore, "coordinator".toCharArray());
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keyFactory.getKeyManagers(), null, null);
      InetAddress loopback = InetAddress.getLoopbackAddress();
      // Port 0 lets the system pick a free loopback port, which getLocalPort reads back for
      // connect; a backlog of 1 is enough for the single connection.
      try (ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 1, loopback))
      {
         Thread coordinator = new Thread(() ->
         {
            try (Socket socket = server.accept())
            {
               DataInputStream in = new DataInputStream(socket.getInputStream());
               // One length-prefixed request is read and its content ignored, so the reply answers
               // whatever the client sends first.
               in.readFully(new byte[(int) in.readLong()]);
               byte[] response = ("<error><message>refused</message></error>"
                                  + "<info><message>done</message></info><ready/>").getBytes();
               // The frame is the 8-byte big-endian length followed by the text, so a reply of L
               // bytes makes a frame of 8 + L bytes.
               ByteBuffer frame = ByteBuffer.allocate(8 + response.length).putLong(response.length).put(response);
               OutputStream out = socket.getOutputStream();
               // Writing bytes 0 to 3, flushing, and then writing the remaining L + 4 bytes puts
               // the length prefix in two TLS records. The client has to assemble the prefix from
               // two reads before it reaches the text.
               out.write(frame.array(), 0, 4);
               out.flush();
               out.write(frame.array(), 4, response.length + 4);
               out.flush();
            }
            catch (IOException e)
            {
               throw new UncheckedIOException(e);
            }
         });
         coordinator.start();

         EngineManagement engineMgmt = new EngineManagement();
         engineMgmt.connect("localhost", server.getLocalPort());
         // The error comes before an info and the ready marker in the same frame. Its text,
         // "refused", must become the message of the EngineException that authenticate throws.
         assertEquals("refused", assertThrows(EngineManagement.EngineException.class,
                                              () -> engineMgmt.authenticate("user")).getMessage());
         engineMgmt.close();
      }
   }

   @Test
   void connectionThroughTheSecureCommunicationProfile()
   {
      // A profile name absent from SecureCommunicationConfigRegistry fails the start with a
      // message naming the profile.
      Connection.setAdministrationListenerSecureProfile("nosuch");
      failedWith("start engine name=e1", "the node's secure communication profile 'nosuch' does not exist.");

      SecureCommunicationConfigRegistry.getInstance().addServerConfig(
         "broken", new SecureCommunicationServerConfig("stubs/none.p12", "coordinator"));
      Connection.setAdministrationListenerSecureProfile("broken");
      // A profile whose key store file is missing fails with a message that contains the file's
      // path.
      failedWith("start engine name=e1", "stubs/none.p12");

      SecureCommunicationConfigRegistry.getInstance().addServerConfig(
         "admin", new SecureCommunicationServerConfig("stubs/coordinator.p12", "coordinator"));
      Connection.setAdministrationListenerSecureProfile("admin");
      // With a profile holding the coordinator's own key store, the connection succeeds and e1
      // starts.
      completed("start engine name=e1");
   }

   @Test
   void unreadableCertificateFailsTheConnection()
   {
      // The next test's Node constructor sets this property back to stubs/coordinator.crt, so it
      // changes only this test. The certificate failure appears even though e1 is not running, so
      // the certificate is loaded before that state is checked.
      System.setProperty("com.tibco.ep.dtm.administration.sslcertificatepath", "stubs/none.crt");
      failedWith("stop engine name=e1", "Not able to load the node's X.509 certificate");
   }
}
