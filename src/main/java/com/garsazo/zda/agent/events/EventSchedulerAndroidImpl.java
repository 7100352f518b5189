/*
 * Runs the agent's scheduled events on Android by turning each one into an AlarmManager alarm
 * whose broadcast comes back to this same receiver. start() must run first: it builds the action
 * names, a random per-process token and the pending intents, then registers this object for those
 * actions. Repeating events use setRepeating and one-shot events use set, all on elapsed real time
 * with wakeup. onReceive checks the token, picks the event class by action and calls its static
 * executeImpl. For repeating events it also records the fire time, which the next schedule call
 * uses as the base for its first alarm.
 */
package com.garsazo.zda.agent.events;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import java.security.SecureRandom;

import com.garsazo.platform.AndroidClassFactory;
import com.garsazo.platform.Platform;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.util.AndroidUtils;
import com.garsazo.zda.agent.ZdaService;

/**
 * Used to schedule events.
 */
public class EventSchedulerAndroidImpl extends BroadcastReceiver
															 implements EventScheduler
{
  /** Scheduling */
  private String ACTION_GET_CONFIG;
  private String ACTION_LOCATION_UPDATE;
  private String ACTION_SCAN_TRIGGERS;
  private String ACTION_CHECK_MESSAGE_COUNTS;
  private String ACTION_GET_CONFIG_ONE_SHOT;
  private String ACTION_REGISTER_ONE_SHOT;
  private String ACTION_DEVICE_PUSH_REGISTRATION_ONE_SHOT;
  private String ACTION_PUSH_REGISTRATION_ONE_SHOT;
  private String ACTION_FLUSH_LOCATION_CACHE_ONE_SHOT;
  /**
   * Name of the intent extra that carries the token; like the action names, it is prefixed with
   * the package name.
   */
  private String EXTRA_TOKEN;
  /**
   * Stays null until start() runs, so onReceive drops every intent before then.
   */
  private String token = null;
  /**
   * Set in initializeIntents; every schedule, unschedule and terminate call goes through it.
   */
  private AlarmManager             am = null;
  private PendingIntent piGetConfig = null;
  private PendingIntent piLocationUpdate = null;
  private PendingIntent piScanTriggers = null;
  private PendingIntent piCheckMessageCounts = null;
  private PendingIntent piGetConfigOneShot = null;
  private PendingIntent piRegisterOneShot = null;
  private PendingIntent piDevicePushRegistrationOneShot = null;
  private PendingIntent piPushRegistrationOneShot = null;
  private PendingIntent piFlushLocationCacheOneShot = null;
  /**
   * Elapsed-realtime values in ms, where 0 means the event has not fired in this process; they are
   * written by the broadcast thread in onReceive and read by the schedule methods.
   */
  private volatile long getConfigLastFire = 0;
  private volatile long locationUpdateLastFire = 0;
  private volatile long scanTriggersLastFire = 0;
  private volatile long checkMessageCountsLastFire = 0;
	/**
	 * Kept so onReceive can skip location updates that fall outside this schedule; null means
	 * always run.
	 */
	private Schedule locationUpdateSchedule = null;

  /**
   * Initialize the proper interface implementation factory.
   */
  static
  {
    // Installs the Android factory only when none is set yet, so a factory set earlier is kept.
    if(Platform.getFactory() == null)
    {
			Platform.setFactory(new AndroidClassFactory());
    }
  }

  /**
   * Creates the intent strings used when scheduling alarms.
   */
  private void initializeIntents()
  {
    // Uses the application context rather than a caller's context, so the alarms and the receiver
    // are tied to the application.
    Context ctx = AndroidUtils.getApplicationContext();
  	am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		
    // Define action identifiers for intents
    String packageName = ctx.getPackageName();
    // Each action is "<package>.NAME", which keeps the broadcasts distinct from other apps'
    // actions with the same suffix.
    ACTION_GET_CONFIG = packageName+".ACTION_GET_CONFIG";
    ACTION_LOCATION_UPDATE = packageName+".ACTION_LOCATION_UPDATE";
    ACTION_SCAN_TRIGGERS = packageName+".ACTION_SCAN_TRIGGERS";
    ACTION_CHECK_MESSAGE_COUNTS = packageName+".ACTION_CHECK_MESSAGE_COUNTS";
    ACTION_GET_CONFIG_ONE_SHOT = packageName+".ACTION_GET_CONFIG_ONE_SHOT";
    ACTION_REGISTER_ONE_SHOT = packageName+".ACTION_REGISTER_ONE_SHOT";
    ACTION_DEVICE_PUSH_REGISTRATION_ONE_SHOT = packageName+".ACTION_DEVICE_PUSH_REGISTRATION_ONE_SHOT";
    ACTION_PUSH_REGISTRATION_ONE_SHOT = packageName+".ACTION_PUSH_REGISTRATION_ONE_SHOT";
    ACTION_FLUSH_LOCATION_CACHE_ONE_SHOT = packageName+".ACTION_FLUSH_LOCATION_CACHE_ONE_SHOT";
    EXTRA_TOKEN = packageName+".EXTRA_TOKEN";

    // Per-process token carried by our own scheduled intents.
    SecureRandom random = new SecureRandom();
    // Two random 64-bit values as hex; Long.toHexString drops leading zeros, so the token is at
    // most 32 characters, e.g. 255 gives "ff".
    token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());

    // Create pending intents for scheduling.
    piGetConfig = PendingIntent.getBroadcast(ctx, 0,
                          createIntent(packageName, ACTION_GET_CONFIG), PendingIntent.FLAG_UPDATE_CURRENT);
    // Every pending intent uses request code 0 and differs only by action, which is enough to keep
    // them apart; FLAG_UPDATE_CURRENT swaps the extras of a matching existing one, so it carries
    // this process's token.
    piLocationUpdate = PendingIntent.getBroadcast(ctx, 0,
                          createIntent(packageName, ACTION_LOCATION_UPDATE), PendingIntent.FLAG_UPDATE_CURRENT);
    piScanTriggers = PendingIntent.getBroadcast(ctx, 0,
                          createIntent(packageName, ACTION_SCAN_TRIGGERS), PendingIntent.FLAG_UPDATE_CURRENT);
    piCheckMessageCounts = PendingIntent.getBroadcast(ctx, 0,
                          createIntent(packageName, ACTION_CHECK_MESSAGE_COUNTS), PendingIntent.FLAG_UPDATE_CURRENT);
    piGetConfigOneShot = PendingIntent.getBroadcast(ctx, 0,
                          createIntent(packageName, ACTION_GET_CONFIG_ONE_SHOT), PendingIntent.FLAG_UPDATE_CURRENT);
    piRegisterOneShot = PendingIntent.getBroadcast(ctx, 0,
                          createIntent(packageName, ACTION_REGISTER_ONE_SHOT), PendingIntent.FLAG_UPDATE_CURRENT);
    piDevicePushRegistrationOneShot = PendingIntent.getBroadcast(ctx, 0,
                          createIntent(packageName, ACTION_DEVICE_PUSH_REGISTRATION_ONE_SHOT), PendingIntent.FLAG_UPDATE_CURRENT);
    piPushRegistrationOneShot = PendingIntent.getBroadcast(ctx, 0,
                          createIntent(packageName, ACTION_PUSH_REGISTRATION_ONE_SHOT), PendingIntent.FLAG_UPDATE_CURRENT);
    piFlushLocationCacheOneShot = PendingIntent.getBroadcast(ctx, 0,
                          createIntent(packageName, ACTION_FLUSH_LOCATION_CACHE_ONE_SHOT), PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Creates an intent for the given action, addressed to this package.
   */
  private Intent createIntent(String packageName, String action)
  {
    // The action alone picks the event in onReceive.
    Intent intent = new Intent(action);
    // Restricts delivery of the broadcast to receivers in this package.
    intent.setPackage(packageName);
    // onReceive rejects any intent whose extra does not equal this value.
    intent.putExtra(EXTRA_TOKEN, token);
    return intent;
  }

  /**
   * Must be called before any schedule method, since those use the alarm manager and pending
   * intents created here.
   */
  public void start()
  {
    // Runs first because the action strings the filter needs are null until it does.
    initializeIntents();

    // Register for the scheduled event broadcasts.
		Context ctx = AndroidUtils.getApplicationContext();
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_GET_CONFIG);
    filter.addAction(ACTION_LOCATION_UPDATE);
    filter.addAction(ACTION_SCAN_TRIGGERS);
    filter.addAction(ACTION_CHECK_MESSAGE_COUNTS);
    filter.addAction(ACTION_GET_CONFIG_ONE_SHOT);
    filter.addAction(ACTION_REGISTER_ONE_SHOT);
    filter.addAction(ACTION_DEVICE_PUSH_REGISTRATION_ONE_SHOT);
    filter.addAction(ACTION_PUSH_REGISTRATION_ONE_SHOT);
    filter.addAction(ACTION_FLUSH_LOCATION_CACHE_ONE_SHOT);
    // The receiver is registered at run time, so alarms reach it only while this registration
    // lasts.
    ctx.registerReceiver(this, filter);
  }

  /**
   * Does nothing; alarms already set keep firing while paused.
   */
  public void pause()
  {
  }

  /**
   * Does nothing, since pause() stops nothing.
   */
  public void unpause()
  {
  }

  /**
   * Cancels the repeating alarms through their unschedule methods, then the one-shot alarms, then
   * drops the broadcast registration.
   */
  public void terminate()
  {
    unscheduleGetConfiguration();          // Stop
    unscheduleLocationUpdate();            // these
    unscheduleScanTriggers();              // repeating
    unschedulePollMessageCounts();         // events

    // Cancel 1-shot events and unregister
    Context ctx = AndroidUtils.getApplicationContext();
    // The one-shot cancels and the unregister happen only when a context is available; the
    // repeating alarms above are cancelled either way.
    if(ctx != null)
    {
      am.cancel(piGetConfigOneShot);
      am.cancel(piRegisterOneShot);
      am.cancel(piDevicePushRegistrationOneShot);
      am.cancel(piPushRegistrationOneShot);
      am.cancel(piFlushLocationCacheOneShot);
      // After this call, alarms that are still pending no longer reach this object.
      ctx.unregisterReceiver(this);
    }
  }

	public void scheduleGetConfiguration(int periodInSecs, boolean getNow)
	{
    // Keeps the earlier cadence. For example, a last fire at 100000 ms with a 60 s period gives a
    // first alarm at 160000 ms. If that time has passed, the alarm fires at once. If the event has
    // never fired, the first alarm is now.
    long firstFire = (getConfigLastFire != 0)?(getConfigLastFire+(periodInSecs*1000)):SystemClock.elapsedRealtime();
    // getNow overrides the cadence and fires right away.
    if(getNow) firstFire = SystemClock.elapsedRealtime();
    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstFire,
                    periodInSecs*1000, piGetConfig);
    Log.Debug("EventScheduler: Get configuration event scheduled ("+periodInSecs+"s)");
	}

	public void unscheduleGetConfiguration()
	{
    // Cancels by matching pending intent, so any alarm set with piGetConfig is removed.
    am.cancel(piGetConfig);
    Log.Debug("EventScheduler: Get configuration event unscheduled");
	}

	/**
	 * Setting an alarm again with the same pending intent replaces the pending one, so only the
	 * latest delay is in effect.
	 */
	public void scheduleGetConfigurationOneShot(int delayInSecs)
	{
    // One shots are handled differently - set alarm once and get scheduled.
    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
           SystemClock.elapsedRealtime() + (delayInSecs*1000),
           piGetConfigOneShot);
    Log.Debug("EventScheduler: One-shot get configuration event scheduled in "+delayInSecs+"s");
	}

	/**
	 * The delay is relative to now: delayInSecs 30 fires at elapsedRealtime() + 30000 ms and wakes
	 * the device.
	 */
	public void scheduleRegister(int delayInSecs)
	{
    // One shots are handled differently - set alarm once and get scheduled.
    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
           SystemClock.elapsedRealtime() + (delayInSecs*1000),
           piRegisterOneShot);
    Log.Debug("EventScheduler: One-shot register event scheduled in "+delayInSecs+"s");
	}

	/**
	 * One alarm at most; calling this again moves it to the new time.
	 */
	public void scheduleDevicePushRegistration(int delayInSecs)
	{
    // One shots are handled differently - set alarm once and get scheduled.
    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
           SystemClock.elapsedRealtime() + (delayInSecs*1000),
           piDevicePushRegistrationOneShot);
    Log.Debug("EventScheduler: One-shot device push registration event scheduled in "+delayInSecs+"s");
	}

	/**
	 * Same pattern as the other one-shots; onReceive does not record a last-fire time for it.
	 */
	public void schedulePushRegistration(int delayInSecs)
	{
    // One shots are handled differently - set alarm once and get scheduled.
    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
           SystemClock.elapsedRealtime() + (delayInSecs*1000),
           piPushRegistrationOneShot);
    Log.Debug("EventScheduler: One-shot push registration event scheduled in "+delayInSecs+"s");
	}

	public void scheduleLocationUpdate(int periodInSecs, Schedule schedule)
	{
		// Stored before the alarm is set, so the first broadcast already checks this schedule.
		locationUpdateSchedule = schedule;
    // Unlike scheduleGetConfiguration there is no getNow flag; only a prior fire delays the first
    // alarm.
    long firstFire = (locationUpdateLastFire != 0)?(locationUpdateLastFire+(periodInSecs*1000)):SystemClock.elapsedRealtime();
    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstFire,
                    periodInSecs*1000, piLocationUpdate);
    Log.Debug("EventScheduler: Location update event scheduled ("+periodInSecs+"s)");
	}

	public void unscheduleLocationUpdate()
	{
    // The stored schedule is left in place and is used again on the next scheduleLocationUpdate
    // call.
    am.cancel(piLocationUpdate);
    Log.Debug("EventScheduler: Location update event unscheduled");
	}

	/**
	 * Fires once, delayInSecs from now, and is cancelled in terminate().
	 */
	public void scheduleFlushLocationCache(int delayInSecs)
	{
    // One shots are handled differently - set alarm once and get scheduled.
    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
           SystemClock.elapsedRealtime() + (delayInSecs*1000),
           piFlushLocationCacheOneShot);
    Log.Debug("EventScheduler: One-shot flush location cache event scheduled in "+delayInSecs+"s");
	}

	public void scheduleScanTriggers(int periodInSecs)
	{
    // Same cadence rule as get configuration, using the scan-trigger last-fire time.
    long firstFire = (scanTriggersLastFire != 0)?(scanTriggersLastFire+(periodInSecs*1000)):SystemClock.elapsedRealtime();
    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstFire,
                    periodInSecs*1000, piScanTriggers);
    Log.Debug("EventScheduler: Scan triggers event scheduled ("+periodInSecs+"s)");
	}

	public void unscheduleScanTriggers()
	{
    // Leaves scanTriggersLastFire as it is, so rescheduling keeps the old cadence.
    am.cancel(piScanTriggers);
    Log.Debug("EventScheduler: Scan triggers event unscheduled");
	}

	public void schedulePollMessageCounts(int periodInSecs)
	{
    // Same cadence rule, using the message-count last-fire time.
    long firstFire = (checkMessageCountsLastFire != 0)?(checkMessageCountsLastFire+(periodInSecs*1000)):SystemClock.elapsedRealtime();
    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstFire,
                    periodInSecs*1000, piCheckMessageCounts);
    Log.Debug("EventScheduler: Check message counts event scheduled ("+periodInSecs+"s)");
	}

	public void unschedulePollMessageCounts()
	{
    // Removes only the repeating alarm; nothing else is touched.
    am.cancel(piCheckMessageCounts);
    Log.Debug("EventScheduler: Check message counts event unscheduled");
	}

  /**
   * Override BroadcastReceiver's onReceive method.
   */
  public void onReceive(Context ctx, Intent intent)
  {
  	// Any exception from starting the service or from an event is logged here and not passed on to
  	// the broadcast dispatch.
  	try
  	{
			// If the zda service is not started start it.
			ctx.startService(new Intent(ctx, ZdaService.class));

			// Service is started - process event.
			if(intent != null)
			{
				// Intents that lack this process's token, or arrive before start(), are logged and
				// ignored.
				if(token == null || !token.equals(intent.getStringExtra(EXTRA_TOKEN)))
				{
					Log.Warning("EventScheduler.onReceive() - unrecognised intent");
					return;
				}

				// Determine which event we're firing.
				if(intent.getAction().equals(ACTION_GET_CONFIG))
				{
					// The fire time is recorded only after the work returns, so a throwing event
					// leaves the old time in place.
					GetConfigurationEvent.executeImpl();
					getConfigLastFire = SystemClock.elapsedRealtime();
				}
				else if(intent.getAction().equals(ACTION_LOCATION_UPDATE))
				{
					// The alarm itself always fires; the schedule only decides whether the update
					// runs.
					if(locationUpdateSchedule == null || locationUpdateSchedule.isNowInScheduledPeriod())
					{
						LocationUpdateEvent.executeImpl();
					}
					// Updated even when the update was skipped, so the cadence used by the next
					// schedule call continues.
					locationUpdateLastFire = SystemClock.elapsedRealtime();
				}
				else if(intent.getAction().equals(ACTION_SCAN_TRIGGERS))
				{
					ScanTriggersEvent.executeImpl();
					scanTriggersLastFire = SystemClock.elapsedRealtime();
				}
				else if(intent.getAction().equals(ACTION_CHECK_MESSAGE_COUNTS))
				{
					PollMessageCountsEvent.executeImpl();
					checkMessageCountsLastFire = SystemClock.elapsedRealtime();
				}
				else if(intent.getAction().equals(ACTION_GET_CONFIG_ONE_SHOT))
				{
					// Runs the same work as the repeating event but leaves getConfigLastFire
					// alone, so the repeating cadence is not shifted.
					GetConfigurationEvent.executeImpl();
				}
				else if(intent.getAction().equals(ACTION_REGISTER_ONE_SHOT))
				{
					// One-shot events record no fire time.
					RegisterEvent.executeImpl();
				}
				else if(intent.getAction().equals(ACTION_DEVICE_PUSH_REGISTRATION_ONE_SHOT))
				{
					DevicePushRegistrationEvent.executeImpl();
				}
				else if(intent.getAction().equals(ACTION_PUSH_REGISTRATION_ONE_SHOT))
				{
					PushRegistrationEvent.executeImpl();
				}
				else if(intent.getAction().equals(ACTION_FLUSH_LOCATION_CACHE_ONE_SHOT))
				{
					// An action that matches none of the branches falls through with no effect.
					FlushLocationCacheEvent.executeImpl();
				}
			}
			else
			{
				// A null intent is only logged, after the service start has already been
				// requested.
				Log.Warning("EventScheduler.onReceive() - null intent");
			}
  	}
  	catch(Exception e)
  	{
  		// Only the message is logged.
  		Log.Exception("EventScheduler.onReceive() : Exception - "+e.getMessage());
  	}
  }
}
