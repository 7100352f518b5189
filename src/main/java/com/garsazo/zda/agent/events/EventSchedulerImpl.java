package com.garsazo.zda.agent.events;

import com.garsazo.platform.debug.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Used to schedule events.
 */
public class EventSchedulerImpl extends Thread implements EventScheduler
{
  /**
   * Properties
   */
  private final static int THREAD_INTERVAL = 1000;  // Check interval in ms

  /** Scheduling */
  private Vector eventList = null;
  /**
   * Volatile because terminate() writes it from another thread while run() reads it.
   */
  private volatile boolean threadRunning = false;
  /**
   * Guarded by this object's monitor, together with wait() and notify().
   */
  private boolean threadPaused = false;

  public EventSchedulerImpl()
  {
    super();
    eventList = new Vector();
  }

  public void start()
  {
    threadRunning = true;
    // Set before the thread starts, so run() does not exit on its first check.
    super.start();
  }

  public void pause()
  {
    // Has no effect before start() or after the thread ends. It takes effect at the top of the
    // next pass, so a pass in progress still runs.
    if(this.isAlive())
    {
      synchronized(this)
      {
        threadPaused = true;
      }
    }
  }

  public void unpause()
  {
    if(this.isAlive())
    {
      synchronized(this)
      {
        threadPaused = false;
        // Wakes run() from its wait() loop.
        notify();
      }
    }
  }

  public void terminate()
  {
    clearList();
    threadRunning = false;
    // Cuts the 1 s sleep or a paused wait short so run() rechecks threadRunning.
    this.interrupt();
  }

	public void scheduleGetConfiguration(int periodInSecs, boolean getNow)
	{
    ScheduledEvent event = new GetConfigurationEvent(periodInSecs, getNow);
    addEventToList(event);		
	}

	public void unscheduleGetConfiguration()
	{
    synchronized(eventList)
    {
      for(int i=0; i<eventList.size(); i++)
      {
        ScheduledEvent event = (ScheduledEvent)eventList.elementAt(i);
        // addEventToList keeps at most one repeating event per class, so the first match is the
        // only one. One-shots of the same class stay listed.
        if(!event.isOneShot() && event.getClass().equals(GetConfigurationEvent.class))
        {
          // Found it - remove and return.
          eventList.removeElementAt(i);
          return;
        }
      }
    }
	}

	public void scheduleGetConfigurationOneShot(int delayInSecs)
	{
    ScheduledEvent event = new GetConfigurationEvent(delayInSecs);
    addEventToList(event);
	}

	public void scheduleRegister(int delayInSecs)
	{
    ScheduledEvent event = new RegisterEvent(delayInSecs);
    addEventToList(event);
	}

	public void scheduleDevicePushRegistration(int delayInSecs)
	{
    ScheduledEvent event = new DevicePushRegistrationEvent(delayInSecs);
    addEventToList(event);
	}

	public void schedulePushRegistration(int delayInSecs)
	{
    ScheduledEvent event = new PushRegistrationEvent(delayInSecs);
    addEventToList(event);
	}

	public void scheduleLocationUpdate(int periodInSecs, Schedule schedule)
	{
    ScheduledEvent event = new LocationUpdateEvent(periodInSecs, schedule);
    addEventToList(event);		
	}

	public void unscheduleLocationUpdate()
	{
    synchronized(eventList)
    {
      for(int i=0; i<eventList.size(); i++)
      {
        ScheduledEvent event = (ScheduledEvent)eventList.elementAt(i);
        if(!event.isOneShot() && event.getClass().equals(LocationUpdateEvent.class))
        {
          // Found it - remove and return.
          eventList.removeElementAt(i);
          return;
        }
      }
    }
	}

	public void scheduleFlushLocationCache(int delayInSecs)
	{
    ScheduledEvent event = new FlushLocationCacheEvent(delayInSecs);
    addEventToList(event);
	}

	public void scheduleScanTriggers(int periodInSecs)
	{
    ScheduledEvent event = new ScanTriggersEvent(periodInSecs);
    addEventToList(event);
	}

	public void unscheduleScanTriggers()
	{
    synchronized(eventList)
    {
      for(int i=0; i<eventList.size(); i++)
      {
        ScheduledEvent event = (ScheduledEvent)eventList.elementAt(i);
        if(!event.isOneShot() && event.getClass().equals(ScanTriggersEvent.class))
        {
          // Found it - remove and return.
          eventList.removeElementAt(i);
          return;
        }
      }
    }
	}

	public void schedulePollMessageCounts(int periodInSecs)
	{
    ScheduledEvent event = new PollMessageCountsEvent(periodInSecs);
    addEventToList(event);
	}

	public void unschedulePollMessageCounts()
	{
    synchronized(eventList)
    {
      for(int i=0; i<eventList.size(); i++)
      {
        ScheduledEvent event = (ScheduledEvent)eventList.elementAt(i);
        if(!event.isOneShot() && event.getClass().equals(PollMessageCountsEvent.class))
        {
          // Found it - remove and return.
          eventList.removeElementAt(i);
          return;
        }
      }
    }
	}

  /**
   * Adds the specified event to the list.  Handles cases where
   * the event is already in the list.
   */
  private void addEventToList(ScheduledEvent newEvent)
  {
    synchronized(eventList)
    {
      // Iterate through the list to see if two events 
      // of same type are scheduled.
      ScheduledEvent existingEvent = null;
      int i;
      for(i=0; i<eventList.size(); i++)
      {
        ScheduledEvent event = (ScheduledEvent)eventList.elementAt(i);
        // The key is the exact class plus the one-shot flag, so a repeating and a one-shot event
        // of one class coexist.
        if(event.getClass().equals(newEvent.getClass()) &&
           event.isOneShot() == newEvent.isOneShot())
        {
          // This is the event.
          existingEvent = event;
          break;
        }
      }
      if(existingEvent == null)
      {
        // Doesn't exist - Schedule.
        eventList.addElement(newEvent);
      }
      else
      {
        // Event exists - reschedule.
        if(!existingEvent.isOneShot())
        {
          // Repeating - copy last fired and replace.
          newEvent.setTimeLastFired(existingEvent.getTimeLastFired());
          // The new event inherits the old last-fired time, so its period counts from the previous
          // fire. Its own start time, including a fire-now request, is replaced.
          eventList.setElementAt(newEvent, i);
        }
        else
        {
          // One-shot - reschedule only if new event fires before existing.
          if(newEvent.getTimeUntilNextFire() < existingEvent.getTimeUntilNextFire())
          {
            eventList.setElementAt(newEvent, i);
          }
        }
      }
    }
  }

  /**
   * Remove all scheduled events from the list.
   */
  private void clearList()
  {
    synchronized(eventList)
    {
      eventList.removeAllElements();
    }
  }

  /**
   * Override Thread's run method.
   */
  public void run()
  {
    // Reused across passes and emptied after each one.
    Vector eventsToExecute = new Vector();
    while(threadRunning)
    {
      // Time to check?
      synchronized(this)
      {
        while(threadPaused && threadRunning)
        {
          try
          {
            wait();         // Wait until someone calls notify()
          }
          catch(Exception e)
          {}
        }
      }

      try
      {
        // Get next event - if it's time to run, get it now to clear it from the list.
        synchronized(eventList)
        {
          for(int i=0; i<eventList.size(); i++)
          {
            ScheduledEvent event = (ScheduledEvent)eventList.elementAt(i);
            // Events are only collected under the list lock and run after it is released, so a
            // slow event does not block scheduling calls.
            if(event.isReady())
            {
              // Ready to fire. Add to list of ones to be processed.
              eventsToExecute.addElement(event);

              // If one-shot, remove it.
              if(event.isOneShot())
              {
                eventList.removeElementAt(i);
                // Steps back because the removal shifted the next element into slot i.
                i--;
              }
            }
          }
        }
      }
      catch(Exception e)
      {
        Log.Exception("EventScheduler: Exception - "+e.getMessage());
      }

      // Execute events.
      if(!eventsToExecute.isEmpty())
      {
        Enumeration e = eventsToExecute.elements();
        while(e.hasMoreElements())
        {
          try
          {
            ScheduledEvent event = (ScheduledEvent)e.nextElement();
            // Each event's exception is caught separately, so later events in the pass still run.
            event.execute();
          }
          catch(Exception ex)
          {
            Log.Exception("EventScheduler: Exception executing - "+ex.getMessage());
          }
        }
        eventsToExecute.removeAllElements();
      }

      // Pause until next pass.
      try
      {
        // Firing times are therefore accurate only to about 1 s, plus the time spent executing.
        Thread.sleep(THREAD_INTERVAL);
      }
      catch(InterruptedException ie)
      {
        // terminate() lands here; the loop then sees threadRunning false and exits.
        Log.Exception("EventScheduler: InterruptedException - "+ie.getMessage());
      }
    }
  }
}
