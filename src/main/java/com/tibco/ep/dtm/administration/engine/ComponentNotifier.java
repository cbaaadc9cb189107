package com.tibco.ep.dtm.administration.engine;

import com.kabira.platform.component.Notifier;
import com.kabira.platform.management.Target;

/**
 * Registers the EngineTarget before configuration loads and unregisters it under the name "engine"
 * after configuration terminates. Both checks expect to run in the System::administration engine.
 */
public class ComponentNotifier extends Notifier
{
   ComponentNotifier()
   {
   }
   
   /*
    * Receive pre-initialize notification        
    */
   @Override
   public void preConfigurationInitialize() 
   {
      // Assert that this component is being run only in system::administration
      assert(System.getProperty("com.kabira.platform.engine.name").equals("System::administration"));
      
      // Register target
      Target.register(EngineTarget.class);            
   }
   
   /*
    * Receive post-terminate notification        
    */
   @Override
   public void postConfigurationTerminate() 
   {
      // Assert that this component is being run only in system::administration
      assert(System.getProperty("com.kabira.platform.engine.name").equals("System::administration"));
      
      // Unregister target
      Target.unregister("engine");
   }

}
