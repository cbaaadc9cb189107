package com.kabira.platform;

/*
 * Stand-in for the node runtime's transaction. execute() runs run() with isActive() true; a
 * transaction started inside another one joins it. A Rollback ends the transaction quietly.
 * Commands and their queued calls run on one thread, so there is nothing to lock.
 */
public abstract class Transaction
{
   /*
    * Thrown by run() to abandon the transaction
    */
   public static class Rollback extends Exception
   {
      private static final long serialVersionUID = 1L;
   }

   private static final ThreadLocal<Boolean> s_active = ThreadLocal.withInitial(() -> false);

   public Transaction()
   {
   }

   public Transaction(String name)
   {
   }

   protected abstract void run() throws Rollback;

   public void execute()
   {
      boolean outermost = !isActive();
      s_active.set(true);
      try
      {
         run();
      }
      catch (Rollback e)
      {
         // Rolled back: nothing to report
      }
      finally
      {
         if (outermost)
            s_active.set(false);
      }
   }

   public static boolean isActive()
   {
      return s_active.get();
   }

   public static void writeLockObject(Object object)
   {
   }
}
