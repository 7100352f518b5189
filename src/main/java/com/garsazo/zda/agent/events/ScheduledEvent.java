package com.garsazo.zda.agent.events;

/**
 * An event the thread-based scheduler keeps and fires when it is ready.
 */
public interface ScheduledEvent
{
	public boolean isOneShot();

	public boolean isReady();

	/**
	 * @return Milliseconds until the event is ready, 0 when it is due, -1 when it never fires again
	 */
	public long getTimeUntilNextFire();

	public void execute();

	public void setTimeLastFired(long timeLastFired);

	public long getTimeLastFired();
}
