package com.garsazo.zda.agent.triggers;

import com.garsazo.platform.database.Persistent;
import com.garsazo.platform.debug.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds the trigger set and persists it as a version, a count, then each trigger's name followed
 * by that trigger's own data.
 */
public class Triggers implements Persistent
{
	/**
	 * The version of this class
	 */
	private static final int VERSION = 1;

	/**
	 * The list of triggers we use to capture data
	 */
	private Vector triggers = null;

	/**
	 * True if we have been initialized
	 */
	private boolean initialized = false;

	/**
	 * The reason why an event trigger fired
	 */
	private int reason = 0;
	
	/**
	 * Ctor
	 */
	public Triggers()
	{
		triggers = new Vector();
	}

	/**
	 * Add a trigger to this set of triggers
	 */
	public synchronized void addTrigger(Trigger trigger)
	{
		triggers.addElement(trigger);
	}

	/**
	 * Initialize all of the triggers
	 */
	public synchronized void initialize()
	{
		if(!initialized)
		{
			// Set before the loop, so a trigger that throws is logged and skipped rather than
			// retried by a later call.
			initialized = true;
			Trigger trigger;
			for(Enumeration e = triggers.elements();e.hasMoreElements();)
			{
				trigger = (Trigger)e.nextElement();
				try
				{
					trigger.initialize();
				}
				catch(Exception ex)
				{
					//$JL-EXC$
					// Unlikely, but keep going
					Log.Exception(
						         "Exception initializing trigger " +
						         trigger.getName() + 
							 " - " +
						         ex.getMessage() );
				}
			}
		}
	}

	/**
	 * Uninitialize all of the triggers.
	 */
	public synchronized void uninitialize()
	{
		if(initialized)
		{
			initialized = false;

			// Deactivate all triggers
			Trigger trigger;
			for(Enumeration e = triggers.elements();e.hasMoreElements();)
			{
				trigger = (Trigger)e.nextElement();
				try
				{
					trigger.uninitialize();
				}
				catch(Exception ex)
				{
					//$JL-EXC$
					// Unlikely, but keep going
					Log.Exception(
						         "Exception uninitializing trigger " +
						         trigger.getName() +
						         " - " +
						         ex.getMessage());
				}
			}
		}
	}

	/**
	 * Import state from an old triggers object.
	 */
	public synchronized void importState(Triggers oldTriggers)
	{
		// If we don't have anything to import,
		//  we have nothing to do.
		if(oldTriggers == null)
		{
			return;
		}
		Vector vecOldTriggers = oldTriggers.triggers;
		if(vecOldTriggers == null)
		{
			return;
		}

		// Import the old state for those triggers that have not changed
		try
		{
			Trigger trigger;
			for(Enumeration e = triggers.elements();e.hasMoreElements();)
			{
				trigger = (Trigger)e.nextElement();
				// Each new trigger searches the whole old list for its own match. The try wraps
				// the loop, so one exception stops the import for the remaining triggers.
				trigger.importState(vecOldTriggers);
			}
		}
		catch(Exception e)
		{
			//$JL-EXC$
			// Should be impossible. Continue
			Log.Exception(
			    "Exception importing state from old triggers - " +
				e.getMessage());
		}
	}

	/**
	 * Scan all of the triggers for changes.
	 * @return: true if any of the triggers fired, false otherwise
	 */
	public synchronized boolean scanTriggers()
	{
		boolean triggerFired = false;

		Trigger trigger;
		for (Enumeration e = triggers.elements(); e.hasMoreElements();)
		{
			trigger = (Trigger)e.nextElement();
			try
			{
				// When several triggers fire in one scan, reason ends up with the last firing one
				// in list order. It is not cleared when none fire, so getReason keeps the previous
				// value.
				if (trigger.scan())
				{
					triggerFired = true;
					reason = trigger.getReason();
				}
			}
			catch(Exception ex)
			{
				//$JL-EXC$
				// Unlikely, keep going
				Log.Exception(
					 "Exception scanning trigger " +
					 trigger.getName() + 
					 " - " +
					 ex.getMessage() );
			}
		}

		return triggerFired;
	}

	/**
	 * Get the reason why a trigger fired.
	 */
	public int getReason()
	{
		return reason;
	}

	/**
	 * Return a human-readable representation of these Triggers.
	 */
	public synchronized String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Triggers:\n");
		Trigger trigger;
		for(Enumeration e = triggers.elements();e.hasMoreElements();)
		{
			trigger = (Trigger)e.nextElement();
			buffer.append(trigger.toString());
		}
		return buffer.toString();
	}

	/**
	 * Serialize these Triggers
	 */
	public void serialize(DataOutputStream dos) throws IOException
	{
		dos.writeInt(VERSION);

		dos.writeInt(triggers.size());
		Enumeration e = triggers.elements();
		while(e.hasMoreElements())
		{
			Trigger temp = (Trigger)e.nextElement();
			// The name goes before the trigger's own data so deserialize can choose the class. It
			// must be one of the names getTriggerClass matches.
			dos.writeUTF(temp.getName());
			temp.serialize(dos);
		}
	}

	/**
	 * Deserialize these Triggers
	 */
	public void deserialize(DataInputStream dis) throws IOException
	{
		int version = dis.readInt();
		// Older versions are read; only newer ones are rejected.
		if(version > VERSION)
		{
			throw new IOException(
			             "Triggers.deserialize() - Unsupported version " +
				         version);
		}

		// Read triggers
		int itemCount = dis.readInt(); 
		for(int i=0;i<itemCount;i++)
		{
			String className = dis.readUTF();
			try
			{
				Trigger newItem = null;
				// Version 0 streams hold a name passed straight to Class.forName. Later versions
				// hold a short name that getTriggerClass maps.
				if(0 == version)
				{
					newItem = (Trigger)Class.forName(
						className).newInstance();
				}
				else
				{
					newItem = getTriggerClass(className);
				}

				// Names that getTriggerClass does not know give null, and no trigger is added for
				// that entry.
				if(newItem != null)
				{
					newItem.deserialize(dis);
					// Triggers are appended to whatever this object already holds; the list is not
					// cleared first.
					addTrigger(newItem);
				}
			}
			catch(Exception ex)
			{
				throw new IOException(
					"Triggers.deserialize() - exception " +
					"creating class " + className + " - " + ex.getMessage());
			}
		}
	}

	/**
	 * Helper that returns a new trigger instance based on
	 * serialized 'classname'
	 */
	private Trigger getTriggerClass(String className)
	{
		if(className.equals("CellTowerTrigger"))
		{
			return new CellTowerTrigger();
		}

		if(className.equals("PowerTrigger"))
		{
			return new PowerTrigger();
		}

		if(className.equals("WiFiTrigger"))
		{
			return new WiFiTrigger();
		}

		if(className.equals("CellTowerNegativeTrigger"))
		{
			return new CellTowerNegativeTrigger();
		}

		if(className.equals("WiFiNegativeTrigger"))
		{
			return new WiFiNegativeTrigger();
		}

		return null;
	}
}
