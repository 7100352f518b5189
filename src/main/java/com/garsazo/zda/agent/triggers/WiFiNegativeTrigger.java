package com.garsazo.zda.agent.triggers;

import com.garsazo.common.util.StringUtils;
import com.garsazo.platform.Platform;
import com.garsazo.platform.device.WiFiData;
import com.garsazo.platform.device.WiFiDataProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This is a trigger that fires once the MAC address
 * has not been seen for a given number of consecutive
 * scans. If the MAC starts matching again,
 * the count is reset to 0.
 */
public class WiFiNegativeTrigger implements Trigger
{
	/**
	 * The platform object we're using to get location information.
	 */
	private WiFiDataProvider provider = null;
	/**
	 * Consecutive scans without the MAC. Reset on a match and by uninitialize, and carried over by
	 * importState.
	 */
	private int count = 0;

	/**
	 * The current version for WiFiNegativeTrigger serialization.
	 */
	private static final int VERSION = 1;

	/**
	 * If triggerCount is positive, a trigger will be fired when there is 
	 *  an event a total of that number of times since the known MAC has last been found.
	 */
	private int triggerCount = -1;

	/**
	 * triggerMacNotEquals is a MAC string. 
	 * If an event occurs without any match of that MAC, trigger an event
	 * capture.
	 */
	private String triggerMacNotEquals = "";

	/**
	 * rssiLow and rssiHi denote the RSSI range that is valid for 
	 * stored wifi data.
	 * 
	 */
	protected int triggerRssiLow = -1;
	/**
	 * -1 leaves that side of the range open.
	 */
	protected int triggerRssiHigh = -1;

	/**
	 * Ctor
	 */
	public WiFiNegativeTrigger()
	{
		// Nothing to do
	}

	public void initialize()
	{
		provider = Platform.getFactory().createWiFiDataProvider();
		provider.startScanning(false);
	}

	public void uninitialize()
	{
		if(provider != null)
		{
			provider.stopScanning();
			provider = null;
		}
		count = 0;
	}

	public void importState(Vector oldTriggers)
	{
		// Simple validation
		if(oldTriggers == null)
		{
			return;
		}

		// Find a trigger of the same class that
		//  has identical parameters and import it's state
		for(int i=0;i < oldTriggers.size();i++)
		{
			Object oldTrigger = oldTriggers.elementAt(i);
			if(oldTrigger.getClass().equals(getClass()))
			{
				WiFiNegativeTrigger oldWiFiNegativeTrigger = 
					(WiFiNegativeTrigger)oldTrigger;
				// Only the first old trigger with identical settings is used; with none, count
				// stays as it is.
				if((oldWiFiNegativeTrigger.triggerCount == triggerCount) &&
					(oldWiFiNegativeTrigger.triggerMacNotEquals.equals(
					triggerMacNotEquals)) &&
					(oldWiFiNegativeTrigger.triggerRssiLow == triggerRssiLow) &&
					(oldWiFiNegativeTrigger.triggerRssiHigh == triggerRssiHigh))
				{
					// Import state from the old instance
					count = oldWiFiNegativeTrigger.count;
					return;
				}
			}
		}
	}

	/**
	 * Set the count of failed scans of the 
	 * MAC address in triggerMacNotEquals to catch as a trigger for capture.
	 */
	public void setTriggerCount(int triggerCount)
	{
		this.triggerCount = triggerCount;
	}

	/**
	 * Set the MAC address to look for before triggering an event capture.
	 */
	public void setMacTrigger(String triggerNotEquals)
	{
		triggerMacNotEquals = triggerNotEquals;
	}

	/**
	 * Set the low RSSI threshold for MACs included in the trigger.
	 */
	public void setRssiLowTrigger(int triggerRssiLow)
	{
		this.triggerRssiLow = triggerRssiLow;
	}

	/**
	 * Set the high RSSI threshold for MACs included in the trigger.
	 */
	public void setRssiHighTrigger(int triggerRssiHigh)
	{
		this.triggerRssiHigh = triggerRssiHigh;
	}

	public boolean scan()
	{
		boolean result = false;
		WiFiData[] data = null;

		// With no MAC set, count never changes.
		if(!StringUtils.isNullOrEmpty(triggerMacNotEquals))
		{
			if (provider != null)
				data = provider.getData();

			if (data != null)
			{
				// Filter WiFis in RSSI range
				data = WiFiTrigger.filterWifis(data, triggerRssiLow, triggerRssiHigh, false);

				// If the MAC address does not match
				// increment the count
				if(!WiFiTrigger.isMacInList( triggerMacNotEquals, data))
				{
					++count;
				}

				// MAC does match. Reset the count.
				else
				{
					count = 0;
				}
			}
			else
			{
				// No provider, or no data from it, counts as a miss.
				++count;
			}
		}

		// If we've hit the prescribed count for number of events elapsed
		//  since the known MAC was found, generate a trigger
		if(triggerCount > 0)
		{
			// Fires only on the scan where count reaches triggerCount exactly. With triggerCount
			// 3, the third consecutive miss fires and the fourth and later do not. A match resets
			// count, so it can fire again. A triggerCount of zero or less never fires.
			if(count == triggerCount)
			{
				result = true;
			}
		}

		return result;
	}

	public int getReason()
	{
		// Fixed reason code, returned whether or not the trigger fired.
		return 14;
	}

	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("WiFiNegativeTrigger: ");
		builder.append("Count (").append(triggerCount).append("), ");
		builder.append("MAC (").append(triggerMacNotEquals).append("), ");
		builder.append("RSSI range ( ");
		builder.append(triggerRssiLow).append(",").append(triggerRssiHigh);
		builder.append(")\n");
		return builder.toString();
	}

	public String getName()
	{
	    return "WiFiNegativeTrigger";
	}

	/*********************************************************
	 * Persistent interface
	 *********************************************************/
	public void serialize(DataOutputStream dos) throws IOException
	{
		dos.writeInt(VERSION);
		dos.writeInt(triggerCount);
		dos.writeUTF(triggerMacNotEquals);
		dos.writeInt(triggerRssiLow);
		dos.writeInt(triggerRssiHigh);
	}

	public void deserialize(DataInputStream dis) throws IOException
	{
		int version = dis.readInt();
		if(version > VERSION)
		{
			throw new IOException(
					"WifiNegativeTrigger.deserialize() - " +
					"Unsupported version " + version);
		}

		// Version 0
		triggerCount = dis.readInt();
		triggerMacNotEquals = dis.readUTF();

		// Version 0 streams leave both RSSI bounds at -1.
		if(version >= 1)
		{
			// Version 1
			triggerRssiLow = dis.readInt();
			triggerRssiHigh = dis.readInt();
		}
	}
}
