/*
 * Compares each scan's cell tower readings with the previous scan's and fires when a watched field
 * changes, when it enters a configured value, or when signal strength moves by at least a set
 * amount. scan() reads into the new* fields and tests ID, MNC, LAC and MCC through
 * scan_checkValues(). It then makes those readings the baseline for the next call, while RSSI
 * keeps its own baseline. getReason() reports the code set by the last test that fired, and
 * previous readings carry over a reconfiguration through importState().
 */
package com.garsazo.zda.agent.triggers;

import com.garsazo.platform.Platform;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.device.CellTowerData;
import com.garsazo.platform.device.CellTowerDataProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A trigger based on cell tower data.
 *
 */
public class CellTowerTrigger implements Trigger
{
	private static final int VERSION = 0;
	
	private CellTowerDataProvider provider = null;
	
	/**
	 * Baseline from the previous scan; -1 means not yet read, so in change mode the first scan
	 * that gets data fires.
	 */
	private int id = -1;
	private int mnc = -1;
	private int lac = -1;
	private int mcc = -1;
	private int rssi = -1;
	/**
	 * Each field has two modes, fire on any change or fire on entering its Equals value; change
	 * mode wins when both are set, and an Equals of -1 turns the second mode off.
	 */
	private boolean triggerIdChange = false;
	private int triggerIdEquals = -1;
	private boolean triggerMncChange = false;
	private int triggerMncEquals = -1;
	private boolean triggerLacChange = false;
	private int triggerLacEquals = -1;
	private boolean triggerMccChange = false;
	private int triggerMccEquals = -1;
	/**
	 * Smallest absolute RSSI difference that fires; -1 turns the RSSI check off.
	 */
	private int triggerRssiChange = -1;
	
	
	protected int newId = -1;
	protected int newMnc = -1;
	protected int newLac = -1;
	protected int newMcc = -1;
	protected int newRssi = -1;
	
	/**
	 * scan() does not reset this, so it keeps the code from the latest test that fired.
	 */
	private int reason = 0;
	
	public CellTowerTrigger()
	{
		
	}
	
	protected void getNewValues()
	{
		newId = -1;
		newMnc = -1;
		newLac = -1;
		newMcc = -1;
		newRssi = -1;
		if (provider != null)
		{
			CellTowerData data = provider.getData();
			if (data != null)
			{
				newId = data.getId();
				newMnc = data.getMnc();
				newLac = data.getLac();
				newMcc = data.getMcc();
				newRssi = data.getRssi();
			}
		}
	}
	
	public void initialize()
	{
		provider = Platform.getFactory().createCellTowerDataProvider();
	}

	public void uninitialize()
	{
		provider = null;
		id = -1;
		mnc = -1;
		lac = -1;
		mcc = -1;
		rssi = -1;
		newId = -1;
		newMnc = -1;
		newLac = -1;
		newMcc = -1;
		newRssi = -1;
	}
	
	/**
	 * Takes previous readings from the first old trigger of the same class with identical
	 * configuration, so a re-sent configuration does not fire just because the baseline went back
	 * to -1.
	 */
	public void importState(Vector oldTriggers)
	{
		if(oldTriggers == null)
			return;
		
		for(int i=0; i<oldTriggers.size(); i++)
		{
			Object oldTrigger = oldTriggers.elementAt(i);
			if(oldTrigger.getClass().equals(this.getClass()))
			{
				CellTowerTrigger oldCellTowerTrigger = (CellTowerTrigger)oldTrigger;
				if(	oldCellTowerTrigger.triggerIdChange == this.triggerIdChange &&
					oldCellTowerTrigger.triggerIdEquals == this.triggerIdEquals &&
					oldCellTowerTrigger.triggerLacChange == this.triggerLacChange &&					
					oldCellTowerTrigger.triggerLacEquals == this.triggerLacEquals &&
					oldCellTowerTrigger.triggerMccChange == this.triggerMccChange &&					
					oldCellTowerTrigger.triggerMccEquals == this.triggerMccEquals &&
					oldCellTowerTrigger.triggerMncChange == this.triggerMncChange &&					
					oldCellTowerTrigger.triggerMncEquals == this.triggerMncEquals &&
					oldCellTowerTrigger.triggerRssiChange == this.triggerRssiChange)
				{
					this.id = oldCellTowerTrigger.id;
					this.lac = oldCellTowerTrigger.lac;
					this.mcc = oldCellTowerTrigger.mcc;
					this.mnc = oldCellTowerTrigger.mnc;
					this.rssi = oldCellTowerTrigger.rssi;
					return;
				}
			}					
		}		
	}	
	
	public void setIdTrigger(boolean triggerOnChange, int triggerIfEquals)
	{
		this.triggerIdChange = triggerOnChange;
		this.triggerIdEquals = triggerIfEquals;
	}

	public void setMncTrigger(boolean triggerOnChange, int triggerIfEquals)
	{
		this.triggerMncChange = triggerOnChange;
		this.triggerMncEquals = triggerIfEquals;		
	}	
	
	public void setLacTrigger(boolean triggerOnChange, int triggerIfEquals)
	{
		this.triggerLacChange = triggerOnChange;
		this.triggerLacEquals = triggerIfEquals;		
	}	
	
	public void setMccTrigger(boolean triggerOnChange, int triggerIfEquals)
	{
		this.triggerMccChange = triggerOnChange;
		this.triggerMccEquals = triggerIfEquals;		
	}	
	
	public void setRssiTrigger(int triggerIfChangedBy)
	{
		this.triggerRssiChange = triggerIfChangedBy;
	}
	
	public boolean scan()
	{
		boolean result = false;
		getNewValues();
		
		// In this else-if chain only the first field that fires is logged and sets the reason;
		// every field is still refreshed below.
		if (scan_checkValues(triggerIdChange, triggerIdEquals, id, newId))
		{
			Log.Debug("CellTowerTrigger: Triggering due to ID=" + newId);
			result = true;
		}
		else if (scan_checkValues(triggerMncChange, triggerMncEquals, mnc, newMnc))
		{
			Log.Debug("CellTowerTrigger: Triggering due to MNC" + newMnc);
			result = true;
		}
		else if (scan_checkValues(triggerLacChange, triggerLacEquals, lac, newLac))
		{
			Log.Debug("CellTowerTrigger: Triggering due to LAC=" + newLac);
			result = true;
		}
		else if (scan_checkValues(triggerMccChange, triggerMccEquals, mcc, newMcc))
		{
			Log.Debug("CellTowerTrigger: Triggering due to MCC=" + newMcc);
			result = true;
		}
		
		// The baseline moves on every scan, so a change fires once and a value that then stays
		// steady does not fire again.
		id = newId;
		mnc = newMnc;
		lac = newLac;
		mcc = newMcc;
		
		// With no RSSI baseline yet, the reading is only stored. Otherwise the baseline moves only
		// when the check fires, so slow drift adds up: threshold 5, baseline 20, readings 22, 24,
		// 26 give changes 2, 4, 6 and fire at 26, which becomes the new baseline. This runs after
		// the cell fields, so its reason replaces theirs.
		if (triggerRssiChange != -1 && rssi != -1)
		{
			int change = rssi - newRssi;
			if (change < 0)
				change *= -1;
			if (change >= triggerRssiChange)
			{
				Log.Debug("CellTowerTrigger: Triggering due to RSSI change of " + change);
				result = true;
				// Reason code for an RSSI change
				reason = 13;
				rssi = newRssi;
			}
		}
		else
			rssi = newRssi;
		
		return result;
	}
	
	private boolean scan_checkValues(boolean triggerOnChange, int triggerIfEquals, int oldValue, int newValue)
	{
		if (triggerOnChange)
		{
			if (oldValue != newValue)
			{
				// Reason code for a cell value change
				reason = 12;
				return true;
			}
		}
		else if (triggerIfEquals != -1)
		{
			// Fires only on entering the target: with target 1234, readings 5, 1234, 1234 fire
			// once, on the second scan.
			if (newValue == triggerIfEquals && newValue != oldValue)
			{
				// Reason code for a cell value reaching the configured value
				reason = 11;
				return true;
			}
		}
		return false;
	}
	
	public int getReason()
	{
		return reason;
	}
	
	public String toString()
	{
		return "CellTowerTrigger: ID (" + triggerIdChange + " " + triggerIdEquals + "), MNC (" + triggerMncChange + " " + triggerMncEquals + "), LAC (" + triggerLacChange + " " + triggerLacEquals + "), MCC (" + triggerMccChange + " " + triggerMccEquals + "), RSSI (" + triggerRssiChange + ")\n";
	}		
	
	public String getName()
	{
		return "CellTowerTrigger";
	}
	
	/**
	 * Field order here must match deserialize().
	 */
	public void serialize(DataOutputStream dos) throws IOException
	{
		dos.writeInt(VERSION);
		dos.writeBoolean(triggerIdChange);
		dos.writeInt(triggerIdEquals);
		dos.writeBoolean(triggerMncChange);
		dos.writeInt(triggerMncEquals);
		dos.writeBoolean(triggerLacChange);
		dos.writeInt(triggerLacEquals);
		dos.writeBoolean(triggerMccChange);
		dos.writeInt(triggerMccEquals);
		dos.writeInt(triggerRssiChange);
	}
	
	public void deserialize(DataInputStream dis) throws IOException
	{
		int version = dis.readInt();
		if(version > VERSION)
			throw new IOException("CellTowerTrigger.deserialize() - Unsupported version " + version);
		
		triggerIdChange = dis.readBoolean();
		triggerIdEquals = dis.readInt();
		triggerMncChange = dis.readBoolean();
		triggerMncEquals = dis.readInt();
		triggerLacChange = dis.readBoolean();
		triggerLacEquals = dis.readInt();
		triggerMccChange = dis.readBoolean();
		triggerMccEquals = dis.readInt();
		triggerRssiChange = dis.readInt();
	}	
}
