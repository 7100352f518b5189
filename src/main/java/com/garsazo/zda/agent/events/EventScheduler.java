package com.garsazo.zda.agent.events;

/**
 * Interface implemented by wrappers for timers
 * 
 */
public interface EventScheduler 
{
	/**
	 * Instruct scheduler to start
	 */
	public void start();

	/**
	 *  Notifies the event scheduler that this agent should temporarily turn off timers
	 */
	public void pause();

	/**
	 *  Notifies the event scheduler that this agent should resume timers
	 */
	public void unpause();
	
	/**
	 * Instructs scheduler to terminate all of the events.
	 */
	public void terminate();
	
	/**
	 * Schedules GetConfiguration to run periodically, according to the specified interval
	 * @param intervalInSecs length of time between invocations of GetConfiguration
	 * @param fireImmediately whether or not to run initially on the next event loop execution
	 */
	public void scheduleGetConfiguration(int intervalInSecs, boolean fireImmediately);
	
	/**
	 * Cancels scheduled instance of GetConfiguration
	 */
	public void unscheduleGetConfiguration();

	/**
	 * Schedules GetConfiguration to run in specified number of seconds. This will not
	 * repeat.
	 */
	public void scheduleGetConfigurationOneShot(int delayInSecs);

	/**
	 * Schedules a registration event to-be-executed delayInSecs seconds from now
	 * @param delayInSecs
	 */
	public void scheduleRegister(int delayInSecs);
	
	/**
	 * Schedules DevicePushRegistration to be executed delayInSecs seconds from now.
	 * @param delayInSecs
	 */
	public void scheduleDevicePushRegistration( int delayInSecs);
	
	/**
	 * Schedules PushRegistration to be executed delayInSecs seconds from now
	 * @param delayInSecs
	 */
	public void schedulePushRegistration( int delayInSecs);
	
	/**
	 * Schedules sending of location messages. 
	 * @param delayInSecs Delay before first location update
	 * @param schedule Schedule that will determine update frequency
	 */
	public void scheduleLocationUpdate( int delayInSecs, Schedule schedule );
	
	/**
	 * Unschedules location update message 
	 */
	public void unscheduleLocationUpdate();

	/**
	 * Schedules flushing the location cache events to be executed delayInSecs seconds from now
	 * @param delayInSecs
	 */
	public void scheduleFlushLocationCache( int delayInSecs);
	
	/**
     * Schedules scanning of triggers to be executed delayInSecs seconds from now
     * @param delayInSecs
     */
     public void scheduleScanTriggers(int delayInSecs);
     
     /**
      * Unschedules scanning triggers
      */
     public void unscheduleScanTriggers();
     
     /**
      * Schedules PollMessageCounts to be executed delayInSecs seconds from now
      * @param delayInSecs
      */
     public void schedulePollMessageCounts(int delayInSecs);
     
     /**
      * Unschedule polling of message counts
      */
     public void unschedulePollMessageCounts();
     
}
