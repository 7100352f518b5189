package com.garsazo.zda.agent;

import com.garsazo.common.util.CacheManager;
import com.garsazo.platform.Platform;
import com.garsazo.platform.debug.Log;
import com.garsazo.zda.agent.events.EventScheduler;
import com.garsazo.zda.agent.location.CurrentLocation;
import com.garsazo.zda.agent.location.GeoLocation;
import com.garsazo.zda.agent.location.LocationShot;
import com.garsazo.zda.agent.location.LocationShotListener;
import com.garsazo.zda.agent.server.TaskResultListener;
import com.garsazo.zda.agent.server.ZosServer;
import com.garsazo.zda.agent.triggers.Triggers;

import java.util.Vector;

/**
 * The agent itself, one per process. ZdaService initializes it once the permissions check has
 * passed, and uninitializes it when the service is destroyed.
 */
public class Agent implements TaskResultListener
{
	/**
	 * Seconds after start before the device registers with the push service.
	 */
	private static final int PUSH_REGISTRATION_DELAY = 30;

	private static Agent instance = null;

	private volatile Configuration configuration = new Configuration();
	private GUID guid = new GUID();
	private volatile EventScheduler eventScheduler = null;
	private volatile ZosServer zosServer = null;
	private volatile Clients clients = null;
	private volatile CacheManager locationCache = null;
	private CurrentLocation currentLocation = new CurrentLocation();

	/**
	 * True while location updates and trigger scans are scheduled and the triggers initialized.
	 */
	private boolean locationServicesRunning = false;

	public static synchronized Agent sharedInstance()
	{
		if (instance == null)
			instance = new Agent();
		return instance;
	}

	private Agent()
	{
	}

	public synchronized void initialize()
	{
		Log.Message("Agent: initialize()");
		configuration = new Configuration();
		configuration.load();
		Log.getLogHandler().setParams(configuration.getIntSetting("DEBUG_LOG_LEVEL"),
				configuration.getIntSetting("DEBUG_LOG_SIZE"));
		guid.load();

		// The cache key comes from the GUID, so the cache follows it
		locationCache = new CacheManager("locationCache");
		locationCache.initialize(true);
		applyCacheLimits();

		eventScheduler = Platform.getFactory().createEventScheduler();
		eventScheduler.start();
		zosServer = new ZosServer();
		zosServer.start();
		clients = new Clients();
		clients.initialize();

		zosServer.startListeningForPush();
		eventScheduler.scheduleDevicePushRegistration(PUSH_REGISTRATION_DELAY);
		eventScheduler.schedulePollMessageCounts(configuration.getIntSetting("MESSAGE_POLL_PERIOD"));
		// Reports cached before a restart are not left waiting for the next failed one
		if (locationCache.getItems(new int[1], new byte[1][], false) > 0)
			eventScheduler.scheduleFlushLocationCache(configuration.getIntSetting("FLUSH_CACHE_DELAY"));

		if (configuration.getBooleanSetting("REGISTERED"))
			startRegisteredServices();
		else
			// The answer brings the auto-register numbers and says whether we are registered
			zosServer.getConfiguration();
	}

	public synchronized void uninitialize()
	{
		Log.Message("Agent: uninitialize()");
		if (clients != null)
		{
			clients.pause();
			clients.uninitialize();
			clients = null;
		}
		if (eventScheduler != null)
		{
			eventScheduler.terminate();
			eventScheduler = null;
		}
		if (locationServicesRunning)
		{
			configuration.getTriggers().uninitialize();
			locationServicesRunning = false;
		}
		if (zosServer != null)
		{
			zosServer.terminate();
			zosServer = null;
		}
		if (locationCache != null)
		{
			locationCache.uninitialize();
			locationCache = null;
		}
	}

	public GUID getGUID()
	{
		return guid;
	}

	public Configuration getConfiguration()
	{
		return configuration;
	}

	public EventScheduler getEventScheduler()
	{
		return eventScheduler;
	}

	public ZosServer getZosServer()
	{
		return zosServer;
	}

	public Clients getClients()
	{
		return clients;
	}

	public CurrentLocation getCurrentLocation()
	{
		return currentLocation;
	}

	/**
	 * Location reports that could not be posted wait here for the next flush.
	 */
	public CacheManager getLocationCache()
	{
		return locationCache;
	}

	/**
	 * @return False only when the user has turned location services off
	 */
	public boolean getLocationServicesEnabled()
	{
		Properties props = new Properties();
		props.load();
		return !"false".equals(props.getProperty(Properties.PROPERTY_LOCATION_ENABLED, false));
	}

	public synchronized void toggleLocationServices(boolean enable)
	{
		Log.Message("Agent: location services " + (enable ? "on" : "off"));
		if (eventScheduler == null)
			return;

		if (!enable)
			stopLocationServices();
		else if (configuration.getBooleanSetting("REGISTERED"))
			startLocationServices();
	}

	/**
	 * Brings the running services in line with a configuration the server has just sent.
	 * @param changedSettings Names of the settings whose value changed
	 * @param oldTriggers The triggers that were replaced, or null when they were kept
	 */
	public synchronized void configurationChanged(Vector changedSettings, Triggers oldTriggers)
	{
		Log.getLogHandler().setParams(configuration.getIntSetting("DEBUG_LOG_LEVEL"),
				configuration.getIntSetting("DEBUG_LOG_SIZE"));
		if (eventScheduler == null)
			return;
		applyCacheLimits();

		if (oldTriggers != null && locationServicesRunning)
		{
			oldTriggers.uninitialize();
			configuration.getTriggers().initialize();
		}

		// Message counts are polled registered or not
		if (changedSettings.contains("MESSAGE_POLL_PERIOD"))
			eventScheduler.schedulePollMessageCounts(configuration.getIntSetting("MESSAGE_POLL_PERIOD"));
		if (!configuration.getBooleanSetting("REGISTERED"))
		{
			zosServer.register();
			return;
		}
		if (changedSettings.contains("REGISTERED"))
		{
			startRegisteredServices();
			return;
		}
		if (changedSettings.contains("POLLING_PERIOD"))
			eventScheduler.scheduleGetConfiguration(configuration.getIntSetting("POLLING_PERIOD"), false);
		if (locationServicesRunning &&
			(changedSettings.contains("LOCATION_UPDATE_PERIOD") || changedSettings.contains("SCHEDULE_START") ||
			 changedSettings.contains("SCHEDULE_END") || changedSettings.contains("SCHEDULE_DAYS")))
			eventScheduler.scheduleLocationUpdate(configuration.getIntSetting("LOCATION_UPDATE_PERIOD"),
					configuration.getLocationSchedule());
		if (locationServicesRunning && changedSettings.contains("SCAN_TRIGGERS_PERIOD"))
			eventScheduler.scheduleScanTriggers(configuration.getIntSetting("SCAN_TRIGGERS_PERIOD"));
	}

	/**
	 * Scans the configured triggers and asks for a location report when one fires.
	 */
	public void scanTriggers()
	{
		Triggers triggers = configuration.getTriggers();
		if (triggers.scanTriggers())
		{
			Log.Message("Agent: trigger fired, reason " + triggers.getReason());
			locationShot(-1, -1, triggers.getReason());
		}
	}

	/**
	 * Takes a fix and sends a location report to the server.
	 * @param requestedAccuracy Metres, or -1 for the configured value
	 * @param smsFallbackOption 1 to send the report by SMS when HTTP can't be used, or -1 for the
	 * configured value
	 * @param reason Why the report is sent: 1 scheduled, 5 to 15 a trigger
	 */
	public void locationShot(int requestedAccuracy, int smsFallbackOption, int reason)
	{
		if (requestedAccuracy == -1)
			requestedAccuracy = configuration.getIntSetting("LOCATION_ACCURACY");
		if (smsFallbackOption == -1)
			smsFallbackOption = configuration.getIntSetting("LOCATION_SMS_FALLBACK");

		LocationShot shot = new LocationShot(requestedAccuracy, configuration.getIntSetting("LOCATION_TIMEOUT"), 2, 4);
		shot.setLocationShotListener(new ReportingShotListener(requestedAccuracy, smsFallbackOption, reason));
		shot.start();
	}

	// From TaskResultListener
	public void taskCompleted(int cookie, boolean success)
	{
		Log.Debug("Agent: location report (reason " + cookie + ") " + (success ? "sent" : "not sent"));
	}

	private void startRegisteredServices()
	{
		eventScheduler.scheduleGetConfiguration(configuration.getIntSetting("POLLING_PERIOD"), false);
		if (getLocationServicesEnabled())
			startLocationServices();
	}

	private void startLocationServices()
	{
		if (!locationServicesRunning)
		{
			configuration.getTriggers().initialize();
			locationServicesRunning = true;
		}
		eventScheduler.scheduleLocationUpdate(configuration.getIntSetting("LOCATION_UPDATE_PERIOD"),
				configuration.getLocationSchedule());
		eventScheduler.scheduleScanTriggers(configuration.getIntSetting("SCAN_TRIGGERS_PERIOD"));
	}

	private void stopLocationServices()
	{
		eventScheduler.unscheduleLocationUpdate();
		eventScheduler.unscheduleScanTriggers();
		if (locationServicesRunning)
		{
			configuration.getTriggers().uninitialize();
			locationServicesRunning = false;
		}
	}

	private void applyCacheLimits()
	{
		locationCache.setMaxItems(configuration.getIntSetting("CACHE_MAX_ITEMS"));
		locationCache.setMaxAge(configuration.getIntSetting("CACHE_MAX_AGE"));
	}

	/**
	 * Puts the fix of a location shot into the current location and reports it to the server. A
	 * shot that times out still reports, with the last fix known.
	 */
	private class ReportingShotListener implements LocationShotListener
	{
		private int accuracy;
		private int smsFallbackOption;
		private int reason;

		public ReportingShotListener(int accuracy, int smsFallbackOption, int reason)
		{
			this.accuracy = accuracy;
			this.smsFallbackOption = smsFallbackOption;
			this.reason = reason;
		}

		public void onCompleted(GeoLocation location)
		{
			currentLocation.setLocation(location);
			report();
		}

		public void onTimeout()
		{
			Log.Warning("Agent: location shot timed out, reporting the last fix");
			report();
		}

		public void onError(int code, String msg)
		{
			Log.Warning("Agent: location shot failed - " + msg);
		}

		private void report()
		{
			ZosServer server = zosServer;
			if (server != null)
				server.locationUpdate(Agent.this, reason, accuracy, smsFallbackOption, reason);
		}
	}
}
