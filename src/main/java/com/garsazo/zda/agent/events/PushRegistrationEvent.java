/*
 * One-shot event that runs push registration on the agent's ZOS server once its delay has passed;
 * execute does the work first, then records the firing in GenericEvent.
 */
package com.garsazo.zda.agent.events;

import com.garsazo.platform.debug.Log;
import com.garsazo.zda.agent.Agent;

/**
 * An event to perform push registration with the ZOS Server.
 */
public class PushRegistrationEvent extends GenericEvent
{
  public PushRegistrationEvent(int delayInSecs)
  {
		super(true, false, delayInSecs*1000);
  }

  public void execute()
  {
  	executeImpl();
  	super.execute();
  }

  public static void executeImpl()
  {
    Log.Message("PushRegistrationEvent fired");
    Agent.sharedInstance().getZosServer().pushRegistration();
  }
}
