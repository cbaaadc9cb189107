package com.kabira.platform;

/*
 * Stand-in for the node runtime's out parameter: a holder that a called method fills.
 */
public class OutParameter<T>
{
   private T m_value;

   public T getValue()
   {
      return m_value;
   }

   public void setValue(T value)
   {
      m_value = value;
   }
}
