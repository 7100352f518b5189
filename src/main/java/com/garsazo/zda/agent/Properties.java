/*
 * Serves named get and set requests from clients by sending each name to the agent configuration,
 * the debug log, the server link, or a small string table kept in a database record. Privileged
 * callers can reach every name. Other callers can only set and read location enablement, and can
 * read the GUID. The listener overloads wrap the synchronized ones and report the outcome
 * asynchronously. Every change to the string table writes this object as record 1 through save()
 * and serialize(). load() must be called to restore the table through deserialize().
 */
package com.garsazo.zda.agent;

import com.garsazo.common.util.StringUtils;
import com.garsazo.platform.Platform;
import com.garsazo.platform.database.DatabaseProvider;
import com.garsazo.platform.database.Persistent;
import com.garsazo.platform.debug.Log;
import com.garsazo.zda.agent.server.GetConfigurationTask;
import com.garsazo.zda.client.api.ApiConstants;
import com.garsazo.zda.client.api.ZDAEventListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Named properties which a client can get and set on the agent. Some properties are only accessible to
 * privileged callers, and some are kept in persistent storage.
 */
public class Properties implements Persistent 
{
	// Different properties which this class supports.
	public static final String PROPERTY_CONFIG = "config";								// Configuration information received from the server in XML format
	public static final String PROPERTY_GUID = "guid";									// Unique device identifier
	public static final String PROPERTY_LOG_LEVEL = "logLevel";							// Numeric debug log level
	public static final String PROPERTY_LOG_SEND = "logSend";							// (write only) send the log info to the server
	public static final String PROPERTY_LOG_GET = "logGet";								// (read only) retrieve a copy of the current log
	public static final String PROPERTY_LOG_WRITE = "logWrite";							// (write only) write a line into the log
	public static final String PROPERTY_SERVER_URL = "serverUrl";						// URL of the ZDA server
	public static final String PROPERTY_PHONE_NUMBER = "phoneNumber";					// (persistable) User phone number
	public static final String PROPERTY_LOCATION_ENABLED = "locationEnabled";			// (persistable) True if location based services have been enabled
	
	private static final String DATABASE_NAME = "properties";	
	private static final int DATABASE_RECORD_ID = 1;
	/**
	 * This is the stream format version that serialize writes first. deserialize rejects any
	 * larger value but accepts an equal or smaller one.
	 */
	private static final int VERSION = 1;

	// Property values, add extra instance data here if needed
	private DatabaseProvider database = null;

	// Properties which should be stored in a persistent storage (stored in database)
	private Hashtable persistableProperties = null;
	
	public Properties()
	{
		// The database handle is created once here, but it is opened and closed around each save
		// or load.
		database = Platform.getFactory().createDataBase(DATABASE_NAME);		
		// Holds only String keys and values, because serialize casts both when writing.
		persistableProperties = new Hashtable();
	}

	public synchronized void save()
	{
		// If the open fails, the in-memory table stays as it is and only a warning is logged, so
		// changes survive only until the process ends.
		if (database.open(false))
		{
			if (!database.writeObject(DATABASE_RECORD_ID, this))
				Log.Warning("Properties.save() - error saving data");
			database.close();
		}
		else Log.Warning("Properties.save() - failed to open database");
	}
	
	public synchronized void load()
	{
		if (database.open(false))
		{
			if (!database.readObject(DATABASE_RECORD_ID, this))
				Log.Warning("Properties.load() - error loading data");
			database.close();
		}
		else Log.Message("Properties.load() - failed to open database");
	}

	/**
	 * Write the class to a stream for persistent storage.
	 * @param dos DataOutputStream to write to (disk or anywhere else)
	 */
	public void serialize(DataOutputStream dos) throws IOException 
	{
		// The layout is an int version, an int count, then that many UTF key/value pairs. For
		// example, one entry phoneNumber=5551234 writes 1, 1, "phoneNumber", "5551234".
		dos.writeInt(VERSION);
		dos.writeInt(persistableProperties.size());
		
		// Hashtable enumeration order is unspecified, so the order of the pairs on disk can differ
		// between saves.
		Enumeration e = persistableProperties.keys();
		while (e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			String value = (String)persistableProperties.get(key);
			
			dos.writeUTF(key);
			dos.writeUTF(value);
		}
	}

	/**
	 * Read the class from a stream for persistent storage.
	 * @param dis DataInputStream to read from (disk or anywhere else)
	 */
	public void deserialize(DataInputStream dis) throws IOException 
	{
		// Currently this class only supports one version
		int version = dis.readInt();
		if (version > VERSION)
			throw new IOException("Properties.deserialize() - Unsupported version " + version);
		
		// Entries read here are added to the existing table without clearing it, so keys set in
		// memory but absent from the record remain.
		int settingsCount = dis.readInt();
		for (int i = 0; i < settingsCount; i++)
		{
			String key = dis.readUTF();
			String value = dis.readUTF();
			persistableProperties.put(key, value);
		}
	}
	
	/**
	 * Set an individual property.
	 * @param listener Return handle for asynchronous communication back to the client
	 * @param name String identifying type of property to set
	 * @param value String providing value of the property to set
	 * @param privileged True if the caller is authorized to perform privileged calls (debugging control)
	 */
	public void setProperty(ZDAEventListener listener, String name, String value, boolean privileged)
	{
		// The listener is told only after the synchronized setter has finished. An unknown name, a
		// null value and an exception all produce the same not-found error.
		boolean ok = setProperty(name, value, privileged);
		if (listener != null)
		{
			try 
			{
				if (ok)
					listener.onComplete(ApiConstants.ACTION_SET_PROPERTY, name + "=" + value);
				else
					listener.onError(ApiConstants.ERROR_PROPERTY_ERROR, "The requested property could not be found.");
			}
			catch (Exception e)
			{
				// An exception here would be if the client died after making the call.
				// Nothing we can do besides log it and continue.
				Log.Exception("Exception returning set property result to client - " + e.getMessage());
			}
		}
	}
	
	/**
	 * Set an individual property.
	 * @param name String identifying type of property to set
	 * @param value String providing value of the property to set
	 * @param privileged True if the caller is authorized to perform privileged calls (debugging control)
	 * @return True if the property was set successfully
	 */
	public synchronized boolean setProperty(String name, String value, boolean privileged)
	{
		if (name == null)
			return false;
		
		try
		{
			// Names not matched inside this block fall through to the checks below, which is how
			// privileged callers also reach locationEnabled and guid.
			if (privileged)
			{
				if (name.equals(PROPERTY_CONFIG))
				{
					if (value == null)
						return false;
					
					// Check the XML arriving from the server
					Log.Debug("Parsing config from properties : " + value);
					// Success depends entirely on whether the server XML parses. Nothing is stored
					// here directly.
					return GetConfigurationTask.parseConfigurationXML(value);
				}
				else
				if (name.equals(PROPERTY_LOG_LEVEL))
				{
					if (value == null)
						return false;
					
					Configuration config = Agent.sharedInstance().getConfiguration();
					// Integer.parseInt is evaluated before the setting is written. Non-numeric
					// text therefore throws into the outer catch, returns false and leaves the
					// stored level unchanged.
					config.setIntSetting("DEBUG_LOG_LEVEL", Integer.parseInt(value));
					config.save();
					// Both settings are read back so the log handler gets the saved level together
					// with the current size.
					Log.getLogHandler().setParams(config.getIntSetting("DEBUG_LOG_LEVEL"), 
							config.getIntSetting("DEBUG_LOG_SIZE")); 
					return true;
				}
				else
				if (name.equals(PROPERTY_LOG_SEND))
				{
					// The value is ignored. Any value, including null, triggers the send.
					Agent.sharedInstance().getZosServer().sendLog();
					return true;
				}
				else
				if (name.equals(PROPERTY_LOG_GET))
				{
					// These are not allowed to be set
				}
				else
				if (name.equals(PROPERTY_LOG_WRITE))
				{
					if (value == null)
						return false;
					
					Log.Debug(value);
					return true;
				}				
				else
				if (name.equals(PROPERTY_SERVER_URL))
				{
					if (value == null)
						return false;
					
					Configuration config = Agent.sharedInstance().getConfiguration();
					// The URL is stored and saved before the configuration fetch below is started.
					config.setSetting("SERVER_URL", value);
					config.save();
					
					// Immediately get the full set of configuration data from the server (overriding any old values).
					Agent.sharedInstance().getZosServer().getConfiguration();
					
					return true;
				}								
				else
				if (name.equals(PROPERTY_PHONE_NUMBER))
				{
					// This goes through setPersistableProperty, so a null or empty value removes
					// the number. The database write finishes before the server refresh is
					// requested.
					setPersistableProperty(name, value);
					
					// Immediately get the full set of configuration data from the server now that the phone number has changed
					Agent.sharedInstance().getZosServer().getConfiguration();
					return true;					
				}												
			}
			
			// Reachable by unprivileged callers as well.
			if (name.equals(PROPERTY_LOCATION_ENABLED))
			{
				// Simply turn the service on and off.
				String oldValue = getProperty(name, privileged);
				setPersistableProperty(name, value);
				if (value != null)
				{
					if (!value.equals(oldValue))
					{
						// Only the exact text "false" turns services off. Any other non-null
						// value, such as "0" or "False", turns them on.
						if (value.equals("false"))
							Agent.sharedInstance().toggleLocationServices(false);
						else
							Agent.sharedInstance().toggleLocationServices(true);
					}
				}
				
				// Returns true even for a null value, which only removes the stored entry and
				// toggles nothing.
				return true;
			}	
			else
			if (name.equals(PROPERTY_GUID))
			{
				// The GUID is not allowed to be set
			}			
		}
		catch (Exception e)
		{
			// Any exception from the branches above is logged and reported as failure.
			Log.Exception("Exception setting property " + name + " - " + e.getMessage());
			return false;
		}

		// Unknown names, guid, logGet, and privileged-only names sent by unprivileged callers all
		// end here with false.
		return false;
	}
	
	/**
	 * Set a persistable property in the database.
	 */
	public synchronized void setPersistableProperty(String name, String value)
	{
		// A null or empty value deletes the key rather than storing an empty string. Each call
		// rewrites the whole table through save().
		if (StringUtils.isNullOrEmpty(value))
			persistableProperties.remove(name);
		else
			persistableProperties.put(name, value);		
		save();
	}	
	
	/**
	 * Get an individual property.
	 * @param listener Return handle for asynchronous communication back to the client
	 * @param name String identifying type of property to get
	 * @param privileged True if the caller is authorized to perform privileged calls (debugging control)
	 */
	public void getProperty(ZDAEventListener listener, String name, boolean privileged)
	{
		// Without a listener there is nowhere to report, so the lookup is skipped entirely.
		if (listener == null || name == null)
			return;
		
		String value = getProperty(name, privileged);
		try 
		{
			// null covers both unknown names and known names with no stored value, for example a
			// phone number that was never set.
			if (value != null)
				listener.onComplete(ApiConstants.ACTION_GET_PROPERTY, name + "=" + value);
			else
				listener.onError(ApiConstants.ERROR_PROPERTY_ERROR, "The requested property could not be found.");
		}
		catch (Exception e)
		{
			// An exception here would be if the client died after making the call.
			// Nothing we can do besides log it and continue.
			Log.Exception("Exception returning get property result to client - " + e.getMessage());
		}
	}
	
	/**
	 * Get an individual property.
	 * @param name String identifying type of property to get
	 * @param privileged True if the caller is authorized to perform privileged calls (debugging control)
	 * @return The property value, or null if it could not be found
	 */
	public synchronized String getProperty(String name, boolean privileged)
	{
		if (name == null)
			return null;
		
		try
		{
			if (privileged)
			{
				// The config is write-only, so reads always return null.
				if (name.equals(PROPERTY_CONFIG))
				{
					// The config data can only be set
					return null;
				}
				else
				if (name.equals(PROPERTY_LOG_LEVEL))
				{
					// Returns the raw string setting rather than the parsed integer that
					// setProperty stores.
					return Agent.sharedInstance().getConfiguration().getSetting("DEBUG_LOG_LEVEL");
				}
				else
				if (name.equals(PROPERTY_LOG_SEND))
				{
				}
				else
				if (name.equals(PROPERTY_LOG_GET))
				{
					return Log.getLogHandler().getLog();
				}				
				else
				if (name.equals(PROPERTY_LOG_WRITE))
				{
				}				
				else
				if (name.equals(PROPERTY_SERVER_URL))
				{
					return Agent.sharedInstance().getConfiguration().getSetting("SERVER_URL");
				}								
				else
				if (name.equals(PROPERTY_PHONE_NUMBER))
				{
					return (String) persistableProperties.get(name);					
				}												
			}
			
			// Returns null when location enablement has never been set or has been cleared.
			if (name.equals(PROPERTY_LOCATION_ENABLED))
			{
				return (String) persistableProperties.get(name);				
			}
			else
			if (name.equals(PROPERTY_GUID))
			{
				// Return the GUID even if not privileged.
				return Agent.sharedInstance().getGUID().getGUID();
			}									
		}
		catch (Exception e)
		{
			Log.Exception("Exception getting property " + name + " - " + e.getMessage());
		}

		// Reached for unknown names, for write-only names, for privileged-only names from
		// unprivileged callers, and after a logged exception.
		return null;
	}		
}
