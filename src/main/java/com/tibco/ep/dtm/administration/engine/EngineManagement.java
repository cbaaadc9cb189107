package com.tibco.ep.dtm.administration.engine;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one Connection to the node coordinator. connect() must succeed before any command, and
 * each command blocks until its full response arrives.
 */
class EngineManagement
{
   private static final Logger m_logger = LoggerFactory.getLogger(EngineManagement.class);
   
   static final String ENGINE_STATE_RUNNING   = "running";
   /**
    * Passed in suspend() as a component target parameter for every suspend type except jvm.
    */
   static final String FRAGMENT_SUSPEND_PARAMETER = "suspend=true";
   
   /*
    * Engine Exception
    */
   static class EngineException extends Exception
   {
      private static final long serialVersionUID = 1L;
      
      EngineException(String message)
      {
         super(message);
      }
      
      EngineException(Exception e) 
      {
         super(e);
      }
   }
      
   /*
    * Message
    */
   private static class Message
   {
      public enum Status { OK, WARNING, ERROR };
      
      // Member variables
      public Status status;
      public String message;
      
      @Override
      public String toString()
      {
         return "Message{status = " + status + ", message = " + message + "}";
      }
   }
   
   /*
    * Connect
    */
   void connect(String hostname, int port) throws EngineException
   {
      // On failure the field is cleared, so getConnection() returns null.
      m_connection = new Connection(hostname, port);
      
      // Connect 
      try
      {
         m_connection.connect();
      }
      catch (Connection.ConnectionException e) 
      {
         // Clear connection
         m_connection = null;
         
         // Throw exception
         throw new EngineException(e);
      }  
   }

   /*
    *  Disconnect
    */
   void close()
   {
      // Clear connection
      if (m_connection != null)
      {
         m_connection.close();
         m_connection = null;
      }
   }
   
   /*
    * Authenticate
    */
   void authenticate(String username) throws EngineException
   {
      // Send authenticate command with the username
      executeCommand("swcoord:authenticate " + username);
   }
   
   /*
    * Start engine
    */
   void start(String engineName) throws EngineException
   {      
      // Send 'swcoord:engstart <app::engine name>'
      executeCommand("swcoord:engstart " + getScopedEngineName(engineName));

      /*
       *  Wait for the engine to start
       */
      waitForEngineToStart(engineName);
      
      /*
       * Activate configuration:
       *     switch:loadActivateAppConfig
       */
      executeCommand(_LOAD_APP_CONFIG);
   }
   
   /*
    * Stop engine
    */
   void stop(String engineName) throws EngineException
   {
      // Send 'swcoord:engterminate <app::engine name>'
      executeCommand("swcoord:engterminate " + getScopedEngineName(engineName));
   }
   
   /*
    * WaitForEngineToStop - wait until engine no longer reports 'running' state   
    * @param engineName Engine name
    * @throws EngineException
    */
   void waitForEngineToStop(String engineName) throws EngineException
   {
      // Polls engstatus every 100 ms with no time limit. An interrupt ends the wait.
      while (isRunning(engineName)) // Quick command to check engine state
      {
         try
         {
            // Sleep for a 10th of a second
            Thread.sleep(100);
         } 
         catch (InterruptedException e) 
         {
            // Keep the interrupt for the caller and end the wait
            Thread.currentThread().interrupt();
            throw new EngineException(e);
         }
      }
   }
   /**
    * Suspend the engine
    * @param engineName    Engine name
    * @param debugPort     Debug Port
    * @param type          Suspend type
    * @return debug port string 
    * @throws EngineException
    */
   String suspend(String engineName, Integer debugPort, EngineTarget.SuspendType type)  throws EngineException
   {
       // Build command string
       String command = "swcoord:engsuspend";
       // For example, engine "e1", port 5005 and type jvm give "swcoord:engsuspend application::e1
       // true 5005 ". The fragment type sends "false" in place of "true". Every type except jvm
       // adds the -D parameter.
       command += " ";
       command += getScopedEngineName(engineName);
       command += " ";
       command += (type == EngineTarget.SuspendType.fragment ? "false" : "true");
       command += " ";
       command += debugPort;
       command += " ";
       command += (type != EngineTarget.SuspendType.jvm
               ? "-Dcom.kabira.platform.component.target.parameters=" + EngineManagement.FRAGMENT_SUSPEND_PARAMETER : "");
       
       String response = executeCommand(command);
       // Returns null when the response has no debugPort element.
       return parseValueString(response, "debugPort");
   }
   
   /*
    * GetScopedEngineName - returns the engine name in the 'application::' form 
    */
   static String getScopedEngineName(String engineName)
   {
      // For example, "e1" becomes "application::e1".
      return "application::" + engineName;
   }
   
   /*
    * IsRunning
    */
   boolean isRunning(String engineName) throws EngineException
   {
      // A response with no state element counts as not running.
      String engineState = getEngineState(engineName);
      return EngineManagement.ENGINE_STATE_RUNNING.equals(engineState);
   }
   
   /*
    * GetEngineState - returns the engine state as string 
    */
   String getEngineState(String engineName) throws EngineException
   {
      // Build command string
      String response = executeCommand("swcoord:engstatus " + getScopedEngineName(engineName));
      return parseValueString(response, "state");
   }
   
   /*
    * GetExitStatus - returns the engine exit status value as string 
    */
   String getExitStatus(String engineName) throws EngineException
   {
      // Build command string
      String response = executeCommand("swcoord:engstatus " + getScopedEngineName(engineName));
      return parseValueString(response, "exitvalue");
   }

   /*
    * GetConnection
    */
   Connection getConnection()
   {
      return m_connection;
   }
   
      
   /*
    * ExecuteCommand
    */
   String executeCommand(String command) throws EngineException
   {  
      // Send command
      byte[] encodedResponse = null;
      
      // Send request and get response
      try
      {
         // Requires a connected m_connection.
         encodedResponse = m_connection.sendCommand(command);
      }
      catch (Connection.ConnectionException | IOException e) 
      {
         throw new EngineException(e);
      }
      
      // Check for error
      checkError(encodedResponse);
      
      // Return response
      return new String(encodedResponse);
   }

   /*
    * CheckError
    */
   private void checkError(byte[] encodedResponse) throws EngineException
   {
      // Parse response to check it doesn't contain any errors
      ArrayList<Message> messages = parseResponse(encodedResponse);
      
      // Look for error
      for (Message m : messages)
      {
         // The first error message becomes the exception text. Warnings and info messages are
         // ignored.
         if (m.status == Message.Status.ERROR)
         {
            // Errors are reported as exceptions
            throw new EngineException(m.message);
         }
      }
   }
   
   /*
    * ParseResponse 
    */
   private ArrayList<Message> parseResponse(byte[] buf)
   {
      ArrayList<Message> list = new ArrayList<Message>();
      String response = new String(buf);
      
      Message.Status status;
      
      int idx = 0;
      int locidx;
      
      // Each pass takes whichever info, warning or error tag comes first from idx. Each
      // message found is the first <message> value after that tag. Moving idx past the tag start
      // means the same tag is never matched again. For example,
      // "<error><message>x</message></error>" yields one ERROR with text "x".
      while (idx < response.length())
      {
         // Look at characters at current index
         int infoidx    = response.indexOf(_INFO_START_TAG, idx);
         int warningidx = response.indexOf(_WARNING_START_TAG, idx);
         int erroridx   = response.indexOf(_ERROR_START_TAG, idx);
         
         if ((locidx = infoidx) != -1 && (warningidx == -1 || infoidx < warningidx)
             && (erroridx == -1 || infoidx < erroridx))
            status = Message.Status.OK;
         else if ((locidx = warningidx) != -1 && (erroridx == -1 || warningidx < erroridx))
            status = Message.Status.WARNING;
         else if ((locidx = erroridx) != -1)
            status = Message.Status.ERROR;
         else 
            break;
         
         Message msg = new Message();
         msg.status = status;
         
         // Index of the substring
         idx = locidx;
         
         // Substring
         msg.message = parseValueString(response.substring(idx), _MESSAGE_FIELD);
         m_logger.debug("{} parseResponse {} {}", new Object[] { m_logger.getName(), msg.status, msg.message });
         
         idx += _MESSAGE_FIELD.length();
         
         list.add(msg);
      }
      
      return list;
   }
   
   /*
    * ParseValueString
    * 
    * Parses a value string from a substring formatted as <name>value</name>
    * Error - <error><message>error message</message></error>
    * Info - <info><message>info message</message></info>
    * Engstate - <engstate><state>state</state></engstate>
    */
   private String parseValueString(String value, String name)
   {
      // Only the first matching pair is used, and the result is null if either tag is missing. For
      // example, the value "<engstate><state>running</state></engstate>" with name "state" gives
      // "running".
      String beginstr = "<" + name + ">"; 
      String endstr   = "</" + name + ">"; 
      String result = null;
      
      // Find index of begin
      int begin, end;
      if ((begin = value.indexOf(beginstr, 0)) != -1)
      {
         if ((end = value.indexOf(endstr, begin)) != -1)
         {
            assert end > begin;
            
            // Advance pointer
            begin += beginstr.length();
            
            // Obtain substring
            result = value.substring(begin, end);
         }  
      }
      
      return result;
   }

   /*
    * WaitForEngineToStart - wait until engine reports 'running' state   
    * @param engineName Engine name
    * @throws EngineException
    */
   private void waitForEngineToStart(String engineName) throws EngineException
   {
      // start() relies on this wait so that loadActivateAppConfig is sent only once the engine
      // reports running. Polls every 100 ms with no time limit; an interrupt ends the wait.
      while (!isRunning(engineName)) // Quick command to check engine state
      {
         try
         {
            // Sleep for a 10th of a second
            Thread.sleep(100);
         } 
         catch (InterruptedException e) 
         {
            // Keep the interrupt for the caller and end the wait
            Thread.currentThread().interrupt();
            throw new EngineException(e);
         }
      }
   }

   /*
    * Connection
    */
   private Connection m_connection;
         
   /*
    * Commands
    */
   private static final String _LOAD_APP_CONFIG = "switch:loadActivateAppConfig";

   /*
    * Message XML field
    */
   private static final String _MESSAGE_FIELD = "message";
   
   /*
    * Field markers
    */
   private static final String _ERROR_START_TAG   = "<error>";
   /**
    * parseResponse() takes these tags in the order they appear in the response.
    */
   private static final String _WARNING_START_TAG = "<warning>";
   private static final String _INFO_START_TAG    = "<info>";
   
}
