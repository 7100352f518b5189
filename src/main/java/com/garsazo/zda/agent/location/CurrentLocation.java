package com.garsazo.zda.agent.location;

import com.garsazo.platform.debug.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The agent's latest location. Every listener is told of each new one.
 */
public class CurrentLocation
{
	private GeoLocation location = null;
	private Vector listeners = new Vector();

	public synchronized GeoLocation getLocation()
	{
		return location;
	}

	public void setLocation(GeoLocation newLocation)
	{
		synchronized (this)
		{
			location = newLocation;
		}

		synchronized (listeners)
		{
			Enumeration e = listeners.elements();
			while (e.hasMoreElements())
			{
				try
				{
					((GeoLocationListener)e.nextElement()).locationUpdated(newLocation);
				}
				catch (Exception ex)
				{
					Log.Exception("Exception sending location to listener - " + ex.getMessage());
				}
			}
		}
	}

	public void addListener(GeoLocationListener listener)
	{
		synchronized (listeners)
		{
			if (!listeners.contains(listener))
				listeners.addElement(listener);
		}
	}

	public void removeListener(GeoLocationListener listener)
	{
		synchronized (listeners)
		{
			listeners.removeElement(listener);
		}
	}
}
