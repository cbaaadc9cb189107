package com.kabira.platform.switchadmin;

import com.kabira.platform.OutParameter;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the node runtime's node properties: a map of names to values.
 */
public class NodeProperties
{
   private static final Map<String, String> s_properties = new HashMap<String, String>();

   public static synchronized void getValue(String name, OutParameter<String> value)
   {
      value.setValue(s_properties.get(name));
   }

   public static synchronized void setValue(String name, String value)
   {
      s_properties.put(name, value);
   }
}
