package com.kabira.platform.management;

import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Asynchronous;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy;
import net.bytebuddy.matcher.ElementMatchers;

/*
 * Stand-in for the management framework's target. register() keeps one instance of a target class
 * under its @ManagementTarget name; execute() is the host's side: it runs one command of a target
 * in a transaction, then the @Asynchronous calls the command queued, each in its own transaction,
 * and returns how the command ended with the columns and rows it set.
 */
public abstract class Target
{
   /*
    * How a command ended
    */
   public static final class Outcome
   {
      private boolean m_completed;
      private String m_message;
      private List<ColumnInfo> m_columns = new ArrayList<ColumnInfo>();
      private final List<String[]> m_rows = new ArrayList<String[]>();

      private static Outcome failed(String message)
      {
         Outcome outcome = new Outcome();
         outcome.m_message = message;
         return outcome;
      }

      public boolean isCompleted()
      {
         return m_completed;
      }

      public String getMessage()
      {
         return m_message;
      }

      public List<ColumnInfo> getColumns()
      {
         return m_columns;
      }

      public List<String[]> getRows()
      {
         return m_rows;
      }
   }

   /*
    * Inlined at the start of each @Asynchronous method: skips the method when the call is queued
    */
   static class AsynchronousAdvice
   {
      @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
      static boolean enter(@Advice.This Target target, @Advice.Origin Method method,
                           @Advice.AllArguments Object[] arguments)
      {
         return queue(target, method, arguments);
      }
   }

   private record Call(Target target, Method method, Object[] arguments)
   {
   }

   private static final Map<String, Target> s_targets = new HashMap<String, Target>();
   private static final Set<Class<?>> s_instrumented = new HashSet<Class<?>>();

   // The asynchronous calls queued by the running command; null when no command runs
   private static List<Call> s_queue;

   private Outcome m_outcome;

   public static void register(Class<? extends Target> targetClass)
   {
      String name = targetClass.getAnnotation(ManagementTarget.class).name();
      if (s_instrumented.add(targetClass))
      {
         ByteBuddyAgent.install();
         new ByteBuddy().redefine(targetClass)
            .visit(Advice.to(AsynchronousAdvice.class).on(ElementMatchers.isAnnotatedWith(Asynchronous.class)))
            .make()
            .load(targetClass.getClassLoader(),
                  ClassReloadingStrategy.fromInstalledAgent(ClassReloadingStrategy.Strategy.RETRANSFORMATION));
      }
      try
      {
         s_targets.put(name, targetClass.getConstructor().newInstance());
      }
      catch (ReflectiveOperationException e)
      {
         throw new IllegalStateException("Cannot create target " + name, e);
      }
   }

   public static void unregister(String name)
   {
      s_targets.remove(name);
   }

   /*
    * Runs command commandName of target targetName with the given parameter values
    */
   public static Outcome execute(String targetName, String commandName, Map<String, String> values)
   {
      Target target = s_targets.get(targetName);
      if (target == null)
         return Outcome.failed("Unknown target " + targetName);

      Method command = null;
      for (Method method : target.getClass().getMethods())
      {
         if (method.getName().equals(commandName) && method.isAnnotationPresent(Command.class))
            command = method;
      }
      if (command == null)
         return Outcome.failed("Unknown command " + commandName + " for target " + targetName);

      Object[] arguments;
      try
      {
         arguments = getArguments(command, values);
      }
      catch (IllegalArgumentException e)
      {
         return Outcome.failed(e.getMessage());
      }

      target.m_outcome = new Outcome();
      s_queue = new ArrayList<Call>();
      invoke(new Call(target, command, arguments));
      List<Call> queued = s_queue;
      s_queue = null;
      for (Call call : queued)
         invoke(call);
      return target.m_outcome;
   }

   /*
    * Queues an asynchronous call if a command is running; returns whether it was queued
    */
   public static boolean queue(Target target, Method method, Object[] arguments)
   {
      if (s_queue == null)
         return false;
      s_queue.add(new Call(target, method, arguments));
      return true;
   }

   private static void invoke(final Call call)
   {
      new Transaction()
      {
         @Override
         protected void run()
         {
            try
            {
               call.method().setAccessible(true);
               call.method().invoke(call.target(), call.arguments());
            }
            catch (InvocationTargetException e)
            {
               call.target().commandFailed(e.getCause().toString());
            }
            catch (IllegalAccessException e)
            {
               throw new IllegalStateException(e);
            }
         }
      }.execute();
   }

   /*
    * Converts the values to the command's parameter types, taking defaults for absent ones
    */
   private static Object[] getArguments(Method command, Map<String, String> values)
   {
      Set<String> unknown = new HashSet<String>(values.keySet());
      java.lang.reflect.Parameter[] parameters = command.getParameters();
      Object[] arguments = new Object[parameters.length];
      for (int i = 0; i < parameters.length; i++)
      {
         Parameter parameter = parameters[i].getAnnotation(Parameter.class);
         unknown.remove(parameter.name());
         String value = values.get(parameter.name());
         if (value == null && parameter.defaultValue().length > 0)
            value = parameter.defaultValue()[0].value();
         if (value != null)
            arguments[i] = convert(parameter.name(), value, parameters[i].getType());
      }
      if (!unknown.isEmpty())
         throw new IllegalArgumentException("Unknown parameter " + unknown.iterator().next());
      return arguments;
   }

   private static Object convert(String name, String value, Class<?> type)
   {
      if (type == String.class)
         return value;
      if (type == Boolean.class && (value.equals("true") || value.equals("false")))
         return Boolean.valueOf(value);
      if (type == Integer.class && value.matches("-?[0-9]{1,9}"))
         return Integer.valueOf(value);
      if (type.isEnum())
      {
         for (Object constant : type.getEnumConstants())
         {
            if (((Enum<?>) constant).name().equals(value))
               return constant;
         }
      }
      throw new IllegalArgumentException("Invalid value " + value + " for parameter " + name);
   }

   protected void commandComplete()
   {
      // A failure stays: a later call cannot turn it into success
      if (m_outcome.m_message == null)
         m_outcome.m_completed = true;
   }

   protected void commandFailed(String message)
   {
      m_outcome.m_completed = false;
      m_outcome.m_message = message;
   }

   protected void setColumns(List<ColumnInfo> columns)
   {
      m_outcome.m_columns = columns;
   }

   protected void addRow(String[] row)
   {
      m_outcome.m_rows.add(row);
   }

   protected String getActivePrincipalName()
   {
      return System.getProperty("user.name");
   }
}
