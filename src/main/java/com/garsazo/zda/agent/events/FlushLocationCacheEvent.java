/*
 * One-shot event that, once its delay has passed, logs and asks the agent's ZOS server to flush
 * its location cache; the Android scheduler calls executeImpl directly.
 */
package com.garsazo.zda.agent.events;

import com.garsazo.platform.debug.Log;
import com.garsazo.zda.agent.Agent;

/**
 * An event to "try to flush location cache"
 */
public class FlushLocationCacheEvent extends GenericEvent
{
  public FlushLocationCacheEvent(int delayInSecs)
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
    Log.Message("FlushLocationCacheEvent fired");
    Agent.sharedInstance().getZosServer().flushLocationCache();
  }
}
