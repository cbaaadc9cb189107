package com.kabira.platform.node;

import com.kabira.platform.component.Notifier;
import com.kabira.platform.management.ColumnInfo;
import com.kabira.platform.management.Target;
import com.kabira.platform.switchadmin.NodeProperties;
import com.tibco.ep.dtm.tunable.EngineAPI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Host example: plays the node's part for the engine target. It starts the stand-in node
 * coordinator with the application engines named on its command line, sets the properties that
 * the component reads, loads the component as a node does and runs "initialize engine". main()
 * then runs each line typed on standard input, "COMMAND engine [name=value ...]", and prints a
 * failure's message, or each row as "Column = value" lines. At end of input it unloads the
 * component.
 */
public class Node implements AutoCloseable
{
   private static final String NOTIFIER_CLASS = "com.tibco.ep.dtm.administration.engine.ComponentNotifier";

   private final NodeCoordinator m_coordinator;
   private final Notifier m_notifier;

   public Node(List<String> engines) throws Exception
   {
      EngineAPI.install(engines);
      m_coordinator = new NodeCoordinator();

      System.setProperty("com.kabira.platform.engine.name", "System::administration");
      System.setProperty("com.tibco.ep.dtm.administration.host", "localhost");
      System.setProperty("com.tibco.ep.dtm.administration.port", Integer.toString(m_coordinator.getPort()));
      System.setProperty("com.tibco.ep.dtm.administration.sslcertificatepath", NodeCoordinator.CERTIFICATE);
      NodeProperties.setValue("NodeState", "running");
      NodeProperties.setValue("NodeSecureCommunicationProfile", "");

      // A node creates the component's notifier by reflection
      Constructor<?> constructor = Class.forName(NOTIFIER_CLASS).getDeclaredConstructor();
      constructor.setAccessible(true);
      m_notifier = (Notifier) constructor.newInstance();
      m_notifier.preConfigurationInitialize();

      Target.Outcome outcome = run("initialize engine");
      if (!outcome.isCompleted())
         throw new IllegalStateException(outcome.getMessage());
   }

   /*
    * Runs one command line: "COMMAND TARGET [name=value ...]"
    */
   public Target.Outcome run(String line)
   {
      String[] words = line.trim().split("\\s+");
      if (words.length < 2)
         throw new IllegalArgumentException("Usage: COMMAND TARGET [name=value ...]");
      Map<String, String> values = new HashMap<String, String>();
      for (String word : Arrays.asList(words).subList(2, words.length))
      {
         int equals = word.indexOf('=');
         if (equals < 1)
            throw new IllegalArgumentException("Parameter " + word + " is not name=value");
         values.put(word.substring(0, equals), word.substring(equals + 1));
      }
      return Target.execute(words[1], words[0], values);
   }

   /*
    * Unloads the component and stops the coordinator
    */
   @Override
   public void close() throws Exception
   {
      m_notifier.postConfigurationTerminate();
      m_coordinator.close();
   }

   public static void main(String[] args) throws Exception
   {
      try (Node node = new Node(Arrays.asList(args)))
      {
         BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
         for (String line = in.readLine(); line != null; line = in.readLine())
         {
            if (line.isBlank())
               continue;
            try
            {
               print(node.run(line));
            }
            catch (IllegalArgumentException e)
            {
               System.out.println(e.getMessage());
            }
         }
      }
   }

   private static void print(Target.Outcome outcome)
   {
      if (!outcome.isCompleted())
      {
         System.out.println(outcome.getMessage());
         return;
      }
      List<ColumnInfo> columns = outcome.getColumns();
      for (String[] row : outcome.getRows())
      {
         for (int i = 0; i < row.length; i++)
            System.out.println(columns.get(i).getName() + " = " + row[i]);
         System.out.println();
      }
   }
}
