package com.garsazo.zda.agent.events;

import com.garsazo.platform.debug.Log;
import com.garsazo.zda.agent.Agent;

/**
 * An event to scan the configured triggers.
 */
public class ScanTriggersEvent extends GenericEvent
{
  public ScanTriggersEvent(int periodInSecs)
  {
		// The first fire comes one full period after construction.
		super(false, false, periodInSecs*1000);
  }

  public void execute()
  {
  	executeImpl();
  	super.execute();
  }

  public static void executeImpl()
  {
    Log.Message("ScanTriggersEvent fired");
    Agent.sharedInstance().scanTriggers();
  }
}
