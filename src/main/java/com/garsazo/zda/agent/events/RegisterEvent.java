package com.garsazo.zda.agent.events;

import com.garsazo.platform.debug.Log;
import com.garsazo.zda.agent.Agent;

/**
 * An event to register the device with the ZOS Server.
 */
public class RegisterEvent extends GenericEvent
{
  public RegisterEvent(int delayInSecs)
  {
		// Always one-shot. The delay in ms counts from construction.
		super(true, false, delayInSecs*1000);
  }

  public void execute()
  {
  	executeImpl();
  	super.execute();
  }

  public static void executeImpl()
  {
    Log.Message("RegisterEvent fired");
    Agent.sharedInstance().getZosServer().register();
  }
}
