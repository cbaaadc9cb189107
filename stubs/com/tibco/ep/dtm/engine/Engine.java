package com.tibco.ep.dtm.engine;

import com.kabira.platform.ktvmadmin.engine.CachedEngineState;
import com.kabira.platform.ktvmadmin.engine.EngineRecord;
import com.kabira.platform.ktvmadmin.engine.State;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/*
 * Stand-in for the node runtime's engine records, kept by engine name in name order.
 */
public class Engine
{
   /*
    * A timestamp that was never set
    */
   public static final Date NO_VALUE = new Date(0);

   private static final Map<String, EngineRecord> s_records = new TreeMap<String, EngineRecord>();

   /*
    * Creates an Installed record, replacing any record of that name
    */
   public static synchronized void createEngineRecord(String name)
   {
      EngineRecord record = new EngineRecord();
      record.name = name;
      record.state = State.Installed;
      record.installTimestamp = new Date();
      record.startTimestamp = NO_VALUE;
      record.stopTimestamp = NO_VALUE;
      record.cachedEngineState = CachedEngineState.NotApplicable;
      s_records.put(name, record);
   }

   public static synchronized void removeEngineRecord(String name)
   {
      s_records.remove(name);
   }

   public static synchronized void removeAllEngines()
   {
      s_records.clear();
   }

   public static synchronized EngineRecord getEngineRecord(String name)
   {
      return s_records.get(name);
   }

   public static synchronized List<EngineRecord> getAllEngineRecords()
   {
      return new ArrayList<EngineRecord>(s_records.values());
   }
}
