package com.garsazo.zda.agent.events;

import com.garsazo.platform.debug.Log;
import com.garsazo.zda.agent.Agent;

/**
 * An event to get the ZOS Server configuration.
 */
public class GetConfigurationEvent extends GenericEvent
{
	/**
	 * Constructor for repeating event.
	 */
  public GetConfigurationEvent(int periodInSecs, boolean getNow)
  {
		// getNow true leaves the clock unset so the first pass fires it. Otherwise it first fires
		// one period after construction.
		super(false, getNow, periodInSecs*1000);
  }

	/**
	 * Constructor for one-shot event.
	 */
  public GetConfigurationEvent(int delayInSecs)
  {
		// The one-shot delay counts from construction.
		super(true, false, delayInSecs*1000);
  }

  public void execute()
  {
  	executeImpl();
  	super.execute();
  }

  public static void executeImpl()
  {
    Log.Message("GetConfigurationEvent fired");
    Agent.sharedInstance().getZosServer().getConfiguration();
  }
}
