package com.garsazo.zda.agent.triggers;

import com.garsazo.common.util.StringUtils;
import com.garsazo.platform.Platform;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.device.WiFiData;
import com.garsazo.platform.device.WiFiDataProvider;
import com.garsazo.zda.agent.Agent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A trigger that fires on changes in the WiFi networks
 * seen by the underlying platform.
 */
public class WiFiTrigger implements Trigger
{
	/**
	 * The platform object we're using to get location information
	 */
	private WiFiDataProvider provider = null;

	// Our WiFi information at our current location
	private WiFiData[] data = null;

	// Baseline RSSI values of the MACs seen so far, used to
	//  detect RSSI changes.
	// This is a list of WiFiData objects.
	private Vector dataForRssi = new Vector();

	/**
	 * The current version for WiFiTrigger serialization.
	 */
	private static final int VERSION = 1;

	/**
	 * triggerMacChange true means we should monitor
	 * for changes in any of the MAC addresses we're seeing.
	 */
	protected boolean triggerMacChange = false;

	/*
	 * triggerMacEquals means to notify when a particular
	 *  MAC address is seen.
	 */
	protected String triggerMacEquals = "";

	/*
	 * triggerRssiChange is the RSSI change, in either direction,
	 *  that causes a notification.
	 */	
	protected int triggerRssiChange = -1;	// Use -1 for invalid

	/**
	 * rssiLow and rssiHigh denote the RSSI range that is valid for 
	 * stored wifi data.
	 * 
	 */
	protected int triggerRssiLow = -1;
	protected int triggerRssiHigh = -1;	

	// The reason for the last trigger
	private int reason = 0;
	
	/**
	 * Ctor
	 */
	public WiFiTrigger()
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
		// Clearing both means the first scan after the next initialize sets a new baseline.
		data = null;
		dataForRssi.removeAllElements();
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
				WiFiTrigger oldWiFiTrigger = (WiFiTrigger)oldTrigger;
				if((oldWiFiTrigger.triggerMacChange == triggerMacChange) &&
					(oldWiFiTrigger.triggerMacEquals.equals(
					    triggerMacEquals)) &&
					(oldWiFiTrigger.triggerRssiChange == triggerRssiChange) &&
					(oldWiFiTrigger.triggerRssiLow == triggerRssiLow) &&
					(oldWiFiTrigger.triggerRssiHigh == triggerRssiHigh))
				{
					// Import state from the old instance
					data = oldWiFiTrigger.data;
					for(int j=0;j < oldWiFiTrigger.dataForRssi.size();j++)
					{
						// The baseline array is shared with the old trigger, not copied. RSSI
						// entries are appended to this trigger's own list.
						dataForRssi.addElement(oldWiFiTrigger.dataForRssi.elementAt(j));
					}
					return;
				}
			}
		}
	}

	/**
	 * Set the MAC we want to trigger on.
	 * Action is based on value of triggerOnChange.
	 */
	public void setMacTrigger(
		boolean triggerOnChange,
		String triggerIfEquals)
	{
		triggerMacChange= triggerOnChange;
		triggerMacEquals = triggerIfEquals;
	}

	/**
	 * Set the MAC RSSI change threshold that is used
	 * to trigger an event capture.
	 */
	public void setRssiTrigger(int triggerIfChangedBy)
	{
		triggerRssiChange = triggerIfChangedBy;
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

		// No provider, before initialize or after uninitialize, means no scan and no firing.
		if (provider != null)
		{

			// Get the new data
			WiFiData[] newData = provider.getData();
			if(newData != null)
			{
				// First, filter for in range and matching the blacklist
				newData = filterWifis(newData, triggerRssiLow, triggerRssiHigh, triggerMacChange);

				// If we haven't polled before, save the current data and return
				//  without triggering.
				if(this.data == null)
				{
					// The first non-null result becomes the baseline and never fires, even when it
					// is empty.
					this.data = newData;
				}
	
				// If we're monitoring for a change of *any* value in the
				//  list, do that
				else if(triggerMacChange)
				{
					// Search our data for new MACs
					boolean match = false;
					// Both lists empty counts as unchanged. An empty baseline with any new MAC, or
					// a non-empty baseline with no new MACs, finds no match and fires.
					if (data.length == 0 && newData.length == 0)
						match = true;
					else
					{
						for(int i=0;i<newData.length;i++)
						{
							// A single MAC shared with the baseline is enough to count as no
							// change.
							if(isMacInList(newData[i].getMac(), data))
							{
								match = true;
							}
						}
					}
	
					// We couldn't find *any* of the new MACs in
					//  our list. Return TRUE
					if(!match)
					{
						Log.Message("WiFiTrigger: Triggering due to significant WIFI change");
						// In this mode data is replaced only on a trigger, so each scan is
						// compared with the set seen at the last MAC-change trigger, not with the
						// previous scan.
						result = true;
						reason = 9;
	
						// Update our internal values if we're returning TRUE
						//  so we don't keep returning TRUE forever.
						data = newData;
					}
	
					// At least one of the new MACs is present in our
					//  current set. Check for RSSI changes.
					else if(triggerRssiChange != -1)
					{
						// Check list for rssi change
						result = checkRssiValues(newData);
						// dataForRssi keeps the first reading of each MAC since it was last
						// cleared, because updateRssiData adds only unseen MACs. With
						// triggerRssiChange 10 and a first reading of -70, a later -80 or -60
						// fires.
						if(result)
						{
							// If we've found something, clear this list
							dataForRssi.removeAllElements();
							// The current scan is not stored after the clear, so the baseline is
							// rebuilt on the next scan that does not fire.
							reason = 10;	
						}
	
						// If we haven't found something, prepare for next scan
						else
						{
							updateRssiData(newData);
						}
					}
				}
	
				// Otherwise, try to find the exact MAC we're looking for
				else if(!StringUtils.isNullOrEmpty(triggerMacEquals))
				{
					// The baseline is kept while the MAC stays present without firing. The RSSI
					// change is therefore measured against the reading from when data was last
					// replaced.
					WiFiData oldWifi = findMacInList(triggerMacEquals, data);
					WiFiData newWifi = findMacInList(triggerMacEquals, newData);
					if(newWifi != null)
					{
						// We found a new item we didn't have before. 
						//  Trigger now.
						if(oldWifi == null)
						{
							Log.Debug("WiFiTrigger: Triggering due to MAC = " + newWifi.getMac());
							result = true;
							reason = 8;
	
							// Don't forget to update the info
							data = newData;
						}
	
						// We found something that has already been found
						//  from an earlier call. Check rssi change.
						else if(triggerRssiChange != -1)
						{
							// Absolute difference: -60 then -72 gives 12, which fires for any
							// threshold up to 12.
							int change = newWifi.getRssi() - oldWifi.getRssi();
							if(change < 0)
							{
								change *= -1;
							}
							if(change >= triggerRssiChange)
							{
								Log.Debug("WiFiTrigger: Triggering due to RSSI change "
										+ "of " + change + " for MAC " + 
										newWifi.getMac());
								result = true;
								reason = 10;
	
								// Don't forget to update the info
								data = newData;
							}
						}
					}
	
					// We didn't find *anything* we were looking for. We can't
					//  use the rssi change because that would allow this
					//  to fire when any other MAC had a change
					else
					{
						// Update for next poll
						data = newData;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Return true if the MacToFind parameter is found in the list. Otherwise return false.
	 */
	public static boolean isMacInList(String macToFind, WiFiData[] list)
	{
		if(findMacInList(macToFind, list) != null)
		{
			return true; 
		}
		return false;
	}

	/**
	 * Return the WiFiData for macToFind if it is found in the list. Otherwise return null.
	 * @param macToFind: The MAC address to look for
	 * @param list: The list of WiFis to search 
	 * @return: The WiFiData with matching MAC, or null if no match is found
	 */
	public static WiFiData findMacInList(String macToFind, WiFiData[] list)
	{
		// A null list or MAC gives null. Entries with a null MAC are skipped, and the match
		// ignores case.
		if((list == null) || (macToFind == null))
		{
			return null;
		}

		String mac = null;
		for(int i=0;i<list.length;i++)
		{
			mac = list[i].getMac();
			if(mac == null)
			{
				continue;
			}
			if(mac.equalsIgnoreCase(macToFind))
			{
				return list[i];
			}
		}
		return null;
	}

	/**
	 * Removes WiFis from data whose RSSI is not in range
	 * @param data The WiFis to filter
	 * @param rssilow The low RSSI value
	 * @param rssihigh the high RSSI value
	 * @param useBlacklist If the blacklist should be applied
	 * @return The remaining WiFi data whose RSSI's are in range
	 */
	public static WiFiData[] filterWifis(WiFiData[] data, int rssilow, int rssihigh, boolean useBlacklist)
	{
		// Build the new list, which will consist of the
		//  MACs that are kept
		if(data == null)
		{
			return null;
		}

		Vector filtered = new Vector();
		Vector blacklist = Agent.sharedInstance().getConfiguration().getWifiBlacklist();

		// If we're not using the blacklist, then just use WiFis whose RSSIs are in range
		if(!useBlacklist || blacklist == null || blacklist.size() == 0)
		{
			for(int i=0;i<data.length;i++)
			{
				if(isRssiInRange(data[i], rssilow, rssihigh))
				{
					filtered.addElement(data[i]);
				}
			}
		}

		// Otherwise, if we *are* using the blacklist, filter on that as well
		else
		{
			for(int i=0;i<data.length;i++)
			{
				String mac = data[i].getMac();
				// In this branch, entries with a null or empty MAC are dropped even when not
				// blacklisted.
				if(StringUtils.isNullOrEmpty(mac))
				{
					continue;
				}
				if(isWifiBlacklisted(mac, blacklist))
				{
					continue;
				}

				if(isRssiInRange(data[i], rssilow, rssihigh))
				{
					filtered.addElement(data[i]);
				}
			}
		}

		// Copy back into return array
		if(filtered.size() == data.length)
		{
			// When nothing was removed, the input array itself is returned.
			return data;
		}

		WiFiData[] newData = new WiFiData[filtered.size()];
		for(int i=0;i<filtered.size();i++)
		{
			newData[i] = (WiFiData)filtered.elementAt(i);
		}
		return newData;
	}

	/**
	 * Returns if the Rssi of the wifi is in a valid range
	 * @param wifi The WiFi data
	 * @param rssilow The low threshold
	 * @param rssihigh The high threshold
	 * @return true if the threshold is valid, otherwise false
	 */
	private static boolean isRssiInRange(WiFiData wifi, int rssilow, int rssihigh)
	{
		boolean inRange = true;

		// Compare Rssi to low and high values
		if((rssilow != -1) && (wifi.getRssi() < rssilow))
		{
			inRange = false;
		}
		if((rssihigh != -1) && (wifi.getRssi() > rssihigh))
		{
			inRange = false;
		}

		return inRange;
	}

	/**
	 * Returns if the wifi mac is blacklisted
	 * @param mac The wifi mac
	 * @param blacklist The blacklisted MAC prefixes
	 * @return true if the mac is blacklisted and otherwise false
	 */
	private static boolean isWifiBlacklisted(String mac, Vector blacklist)
	{
		// Only the scanned MAC is lowercased. Entries are used as stored and matched as prefixes,
		// so an entry holding upper case never matches.
		String macLC = mac.toLowerCase();
		for(int i=0;i<blacklist.size();i++)
		{
			String item = (String)blacklist.elementAt(i);
			if(macLC.startsWith(item))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Check our dataForRssi list for matches in newData. Return true
	 * if the change in RSSI for any MAC is >= triggerRssiChange.
	 */
	private boolean checkRssiValues(WiFiData[] newData)
	{
		WiFiData oldItem = null;
		Enumeration en = dataForRssi.elements();
		while(en.hasMoreElements())
		{
			// Compare to value in older array
			oldItem = (WiFiData)en.nextElement();
			// MACs in the baseline but absent from this scan are ignored.
			WiFiData newItem = findMacInList(oldItem.getMac(), newData);
			if(newItem != null)
			{
				// Compare absolute RSSI change
				int change = newItem.getRssi() - oldItem.getRssi();
				if(change < 0)
				{
					change *= -1;
				}
				
				// If we have a change >= our trigger value,
				//  we return a value of TRUE.
				if(change >= triggerRssiChange)
				{
					Log.Debug("WiFiTrigger: Triggering due to RSSI change of " + change);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Update our "dataForRssi" list with MACs we haven't
	 * seen before, so we can look for changes next time.
	 */
	private void updateRssiData(WiFiData[] newData)
	{
		String mac;
		WiFiData oldItem;
		for(int i=0;i<newData.length;i++)
		{
			mac = newData[i].getMac();
	
			// If we don't have this MAC yet, add it to our list
			boolean found = false;
			Enumeration en = dataForRssi.elements();
			while(en.hasMoreElements())
			{
				oldItem = (WiFiData)en.nextElement();
				String oldMac = oldItem.getMac();
				if((oldMac != null) && oldMac.equals(mac))
				{
					found = true;
					break;
				}
			}

			if(!found)
			{
				dataForRssi.addElement(newData[i]);
			}
		}
	}

	public int getReason()
	{
		// Holds the code of the last firing and is not reset by scans that do not fire.
		return reason;
	}

	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("WiFiTrigger: ");
		builder.append("MAC (").append(triggerMacChange).append(" ");
		builder.append(triggerMacEquals).append("), ");
		builder.append("RSSI change (").append(triggerRssiChange).append("), ");
		builder.append("RSSI range ( ").append(triggerRssiLow).append(",").append(triggerRssiHigh).append(")\n");
		return builder.toString();
	}

	public String getName()
	{
	    return "WiFiTrigger";
	}

	/*********************************************************
	 * Persistent interface
	 *********************************************************/
	public void serialize(DataOutputStream dos) throws IOException
	{
		dos.writeInt(VERSION);

		// Version 0
		dos.writeBoolean(triggerMacChange);
		dos.writeUTF(triggerMacEquals);
		dos.writeInt(triggerRssiChange);
		// VERSION is 1, so the bounds are always written. The field order must match deserialize.
		if(VERSION >= 1)
		{
			// Version 1
			dos.writeInt(triggerRssiLow);
			dos.writeInt(triggerRssiHigh);
		}
	}

	public void deserialize(DataInputStream dis) throws IOException
	{
		int version = dis.readInt();
		if(version > VERSION)
		{
			throw new IOException(
					"WifiTrigger.deserialize() - " +
					"Unsupported version " + version);
		}

		// Version 0
		triggerMacChange = dis.readBoolean();
		triggerMacEquals = dis.readUTF();
		triggerRssiChange = dis.readInt();

		// Version 0 streams leave both RSSI bounds at -1, meaning no limit.
		if(version >= 1)
		{
			// Version 1
			triggerRssiLow = dis.readInt();
			triggerRssiHigh = dis.readInt();
		}
	}
}
