/*
 * Repeating event that asks the agent's ZOS server to check for messages; the false fireNow flag
 * makes its first firing wait one full period after creation.
 */
package com.garsazo.zda.agent.events;

import com.garsazo.platform.debug.Log;
import com.garsazo.zda.agent.Agent;

/**
 * An event to check the server for messages.
 */
public class PollMessageCountsEvent extends GenericEvent
{
  public PollMessageCountsEvent(int periodInSecs)
  {
		super(false, false, periodInSecs*1000);
  }

  public void execute()
  {
  	executeImpl();
  	super.execute();
  }

  public static void executeImpl()
  {
    Log.Message("PollMessageCountsEvent fired");
    Agent.sharedInstance().getZosServer().checkForMessages();
  }
}
