/*
 * Repeating event that asks the agent for a location shot; it is ready when created, and when a
 * schedule is set, GenericEvent lets it run only inside that schedule's period.
 */
package com.garsazo.zda.agent.events;

import com.garsazo.platform.debug.Log;
import com.garsazo.zda.agent.Agent;

/**
 * An event to "return location shot to ZOS"
 */
public class LocationUpdateEvent extends GenericEvent
{
  public LocationUpdateEvent(int periodInSecs, Schedule schedule)
  {
		super(false, true, periodInSecs*1000);
		this.schedule = schedule;
  }

  public void execute()
  {
  	executeImpl();
  	super.execute();
  }

  public static void executeImpl()
  {
    Log.Message("LocationUpdateEvent fired");
    Agent.sharedInstance().locationShot(-1, -1, 1);
  }
}
