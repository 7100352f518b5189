package com.garsazo.zda.agent;

import com.garsazo.common.util.StringUtils;
import com.garsazo.platform.Platform;
import com.garsazo.platform.database.DatabaseProvider;
import com.garsazo.platform.database.Persistent;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.debug.LogHandler;
import com.garsazo.zda.agent.events.Schedule;
import com.garsazo.zda.agent.triggers.Triggers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The agent's configuration as the server sends it: named settings held as strings, the
 * auto-register numbers, the WiFi blacklist and the triggers. Kept in persistent storage.
 */
public class Configuration implements Persistent
{
	private static final String DATABASE_NAME = "configuration";
	private static final int DATABASE_RECORD_ID = 1;
	private static final int VERSION = 1;

	/**
	 * Values used until the server sends its own. Periods and timeouts are in seconds, accuracy in
	 * metres.
	 */
	private static final String[][] DEFAULT_SETTINGS = {
		{ "REGISTERED", "false" },
		{ "SERVER_URL", "http://localhost:8080/zos" },
		{ "USE_HTTP", "true" },
		{ "HTTP_TRIES", "3" },
		{ "POLLING_PERIOD", "3600" },
		{ "LOCATION_UPDATE_PERIOD", "900" },
		{ "SCAN_TRIGGERS_PERIOD", "60" },
		{ "MESSAGE_POLL_PERIOD", "300" },
		{ "LOCATION_ACCURACY", "100" },
		{ "LOCATION_TIMEOUT", "60" },
		{ "LOCATION_SMS_FALLBACK", "0" },		// 1 sends a location report by SMS when HTTP can't be used
		{ "SCHEDULE_START", "" },				// location updates window, "HH:MM"; see Schedule
		{ "SCHEDULE_END", "" },
		{ "SCHEDULE_DAYS", "" },
		{ "CACHE_MAX_ITEMS", "100" },
		{ "CACHE_MAX_AGE", "604800" },
		{ "FLUSH_CACHE_DELAY", "300" },
		{ "PUSH_SENDER", "zda@localhost" },
		{ "DEBUG_LOG_LEVEL", "3" },
		{ "DEBUG_LOG_SIZE", String.valueOf(LogHandler.DEBUG_LOG_SIZE) },
	};

	private DatabaseProvider database = null;
	private Hashtable settings = null;
	private AutoRegisterConfig autoRegConfig = null;
	private Vector wifiBlacklist = null;
	private Triggers triggers = null;

	public Configuration()
	{
		database = Platform.getFactory().createDataBase(DATABASE_NAME);
		settings = new Hashtable();
		for (int i = 0; i < DEFAULT_SETTINGS.length; i++)
			settings.put(DEFAULT_SETTINGS[i][0], DEFAULT_SETTINGS[i][1]);
		autoRegConfig = new AutoRegisterConfig();
		wifiBlacklist = new Vector();
		triggers = new Triggers();
	}

	public synchronized void save()
	{
		if (database.open(false))
		{
			if (!database.writeObject(DATABASE_RECORD_ID, this))
				Log.Warning("Configuration.save() - error saving data");
			database.close();
		}
		else Log.Warning("Configuration.save() - failed to open database");
	}

	public synchronized void load()
	{
		if (database.open(false))
		{
			if (!database.readObject(DATABASE_RECORD_ID, this))
				Log.Message("Configuration.load() - no saved configuration, using defaults");
			database.close();
		}
		else Log.Message("Configuration.load() - failed to open database");
	}

	public String getSetting(String name)
	{
		return (String)settings.get(name);
	}

	public void setSetting(String name, String value)
	{
		settings.put(name, value);
	}

	/**
	 * @return The setting as a number, or -1 when it is missing or not a number
	 */
	public int getIntSetting(String name)
	{
		return StringUtils.intValue(getSetting(name), -1);
	}

	public void setIntSetting(String name, int value)
	{
		setSetting(name, Integer.toString(value));
	}

	public boolean getBooleanSetting(String name)
	{
		return StringUtils.boolValue(getSetting(name), false);
	}

	public synchronized AutoRegisterConfig getAutoRegConfig()
	{
		return autoRegConfig;
	}

	public synchronized void setAutoRegConfig(AutoRegisterConfig autoRegConfig)
	{
		this.autoRegConfig = autoRegConfig;
	}

	/**
	 * @return Lower-case MAC prefixes that the WiFi triggers leave out
	 */
	public synchronized Vector getWifiBlacklist()
	{
		return wifiBlacklist;
	}

	public synchronized void setWifiBlacklist(Vector wifiBlacklist)
	{
		this.wifiBlacklist = wifiBlacklist;
	}

	public synchronized Triggers getTriggers()
	{
		return triggers;
	}

	public synchronized void setTriggers(Triggers triggers)
	{
		this.triggers = triggers;
	}

	/**
	 * The window in which location updates are sent.
	 */
	public Schedule getLocationSchedule()
	{
		return new Schedule(getSetting("SCHEDULE_START"), getSetting("SCHEDULE_END"), getSetting("SCHEDULE_DAYS"));
	}

	public synchronized void serialize(DataOutputStream dos) throws IOException
	{
		dos.writeInt(VERSION);

		dos.writeInt(settings.size());
		Enumeration e = settings.keys();
		while (e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			dos.writeUTF(key);
			dos.writeUTF((String)settings.get(key));
		}

		autoRegConfig.serialize(dos);

		dos.writeInt(wifiBlacklist.size());
		for (int i = 0; i < wifiBlacklist.size(); i++)
			dos.writeUTF((String)wifiBlacklist.elementAt(i));

		triggers.serialize(dos);
	}

	public synchronized void deserialize(DataInputStream dis) throws IOException
	{
		int version = dis.readInt();
		if (version > VERSION)
			throw new IOException("Configuration.deserialize() - Unsupported version " + version);

		int settingsCount = dis.readInt();
		for (int i = 0; i < settingsCount; i++)
		{
			String key = dis.readUTF();
			settings.put(key, dis.readUTF());
		}

		// Both read into new objects, because their deserialize appends
		autoRegConfig = new AutoRegisterConfig();
		autoRegConfig.deserialize(dis);

		wifiBlacklist = new Vector();
		int blacklistCount = dis.readInt();
		for (int i = 0; i < blacklistCount; i++)
			wifiBlacklist.addElement(dis.readUTF());

		triggers = new Triggers();
		triggers.deserialize(dis);
	}
}
