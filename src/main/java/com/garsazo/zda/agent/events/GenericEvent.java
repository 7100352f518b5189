package com.garsazo.zda.agent.events;

import com.garsazo.platform.util.PlatUtils;

/**
 * This base class is extended to generate events.
 */
public abstract class GenericEvent implements ScheduledEvent
{
  /** The time the event last fired. */
  protected long timeLastFired = -1;  // -1 = not fired

  /** The amount of time in milliseconds between firings for repeating events. */
  protected int  period = 0;

  /** Schedule for this event. */
  protected Schedule schedule = null;

  /** True if event does not repeat. */
  protected boolean isOneShot = false;

  /** True if event has fired once. Only applies to one-shot events. */
  protected boolean hasFired = false;

	public GenericEvent(boolean isOneShot, boolean fireNow, int period)
	{
		this.isOneShot = isOneShot;
		this.period = period;
    // A repeating event with fireNow keeps timeLastFired at -1 and is ready on the first pass.
    // One-shots always start the clock, so a 30 s delay fires at least 30000 ms after
    // construction.
    if(!fireNow || isOneShot)
		{
			updateTimeLastFired();
		}
	}
	
  /**
   * Executes the event.
   * Subclasses override this to call their executeImpl method, which performs
   * the actual activity of the event, and then call this method to record
   * the firing.
   */
  public void execute()
  {
    // Setting hasFired stops a one-shot from becoming ready again.
    hasFired = true;
    updateTimeLastFired();
  }

  /**
   * Returns true if event is a one-shot event - i.e. does not repeat.
   */
  public boolean isOneShot()
  {
    return isOneShot;
  }

  /** 
   * Returns true if the event is ready to be fired. 
   */
  public boolean isReady()
  {
    // Is it time to run?
    // (A) One-shot events should only fire once.
    // (B) Events should not be fired before the current period expires.
    // (C) Events should not be fired if out of its scheduled period
    if(isOneShot() && hasFired) return false;
    // For example, last fired at 10000 with period 60000 means not ready until elapsed time 70000.
    if(timeLastFired != -1 && PlatUtils.getElapsedTimeMillis() < (timeLastFired+period)) return false;
    if(schedule != null)
    {
      // Outside its period the event stays listed and is rechecked every pass, so it fires once
      // the period opens.
      return schedule.isNowInScheduledPeriod();
    }
    return true;
  }

  /**
   * Returns the time in milliseconds until this event is ready to fire.
   */
  public long getTimeUntilNextFire()
  {
    // -1 means a fired one-shot never fires again; 0 means it is due now.
    if(isOneShot() && hasFired) return -1;
    if(timeLastFired == -1) return 0;

    // Return how long until this fires (i.e. = period - (current time - time last executed))
    long timeTilFire = period-(PlatUtils.getElapsedTimeMillis()-timeLastFired);
    return (timeTilFire < 0)?0:timeTilFire;
  }

  /**
   * Updates the timeLastFired property of the event.
   */
  protected void updateTimeLastFired()
  {
    setTimeLastFired(PlatUtils.getElapsedTimeMillis());
  }

	/**
	 * Sets the last-fired time for the event.
	 */
	public void setTimeLastFired(long timeLastFired)
	{
		this.timeLastFired = timeLastFired;
	}

	/**
	 * Returns the time the last event fired.
	 */
	public long getTimeLastFired()
	{
		return timeLastFired;
	}
}
