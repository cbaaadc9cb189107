package com.kabira.platform.management;

import com.tibco.ep.dtm.management.ColumnType;

/*
 * Stand-in for the management framework's description of one column of a command's output. The
 * stand-in host shows each value under its column's name, so the name is all that is kept.
 */
public class ColumnInfo
{
   private final String m_name;

   private ColumnInfo(String name)
   {
      m_name = name;
   }

   public String getName()
   {
      return m_name;
   }

   /*
    * Builds one column at a time; reset() clears it for the next
    */
   public static class Builder
   {
      private String m_name;

      public Builder reset()
      {
         m_name = null;
         return this;
      }

      public Builder withName(String name)
      {
         m_name = name;
         return this;
      }

      public Builder withType(ColumnType type)
      {
         return this;
      }

      public Builder withUniqueIdentifierParameter(String parameterName)
      {
         return this;
      }

      public ColumnInfo build()
      {
         return new ColumnInfo(m_name);
      }
   }
}
