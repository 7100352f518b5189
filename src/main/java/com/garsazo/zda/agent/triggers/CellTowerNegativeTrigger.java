/*
 * Counts consecutive scans in which the current cell does not match a configured cell, and fires
 * when that count reaches a threshold. scan() reads fresh tower values, then raises or resets the
 * counter, and returns true on the exact scan where the threshold is reached. Only the
 * configuration is serialized; the counter and last readings survive a reconfiguration only
 * through importState().
 */
package com.garsazo.zda.agent.triggers;

import com.garsazo.platform.Platform;
import com.garsazo.platform.device.CellTowerData;
import com.garsazo.platform.device.CellTowerDataProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A negative trigger based on cell tower data.  The trigger is only checked on a scan request.
 *
 */
public class CellTowerNegativeTrigger implements Trigger
{
	private static final int VERSION = 0;
	
	private CellTowerDataProvider provider = null;
	
	/**
	 * Consecutive mismatching scans; any scan where every configured field matches resets it to 0.
	 */
	private int count = 0;
	private int id = -1;
	private int mnc = -1;
	private int lac = -1;
	private int mcc = -1;
	
	/**
	 * Configured targets; -1 disables a field, so -1 cannot itself be used as a target.
	 */
	private int triggerCount = -1;
	private int triggerIdNotEquals = -1;
	private int triggerMncNotEquals = -1;
	private int triggerLacNotEquals = -1;
	private int triggerMccNotEquals = -1;
	
	public CellTowerNegativeTrigger()
	{
		
	}
	
	/**
	 * Readings fall back to -1 when there is no provider or no data, which counts as a mismatch
	 * for every configured field.
	 */
	protected void getNewValues()
	{
		id = -1;
		mnc = -1;
		lac = -1;
		mcc = -1;
		if (provider != null)
		{
			CellTowerData data = provider.getData();
			if (data != null)
			{
				id = data.getId();
				mnc = data.getMnc();
				lac = data.getLac();
				mcc = data.getMcc();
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
		count = 0;
		id = -1;
		mnc = -1;
		lac = -1;
		mcc = -1;		
	}
	
	/**
	 * Takes the counter and readings from the first old trigger of the same exact class with
	 * identical configuration, so a re-sent configuration does not restart the count; with no
	 * match, this trigger starts fresh.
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
				CellTowerNegativeTrigger oldCellTowerNegativeTrigger = (CellTowerNegativeTrigger)oldTrigger;
				if(	oldCellTowerNegativeTrigger.triggerCount == this.triggerCount &&
					oldCellTowerNegativeTrigger.triggerIdNotEquals == this.triggerIdNotEquals &&
					oldCellTowerNegativeTrigger.triggerLacNotEquals == this.triggerLacNotEquals &&
					oldCellTowerNegativeTrigger.triggerMccNotEquals == this.triggerMccNotEquals &&
					oldCellTowerNegativeTrigger.triggerMncNotEquals == this.triggerMncNotEquals)
				{
					this.count = oldCellTowerNegativeTrigger.count;
					this.id = oldCellTowerNegativeTrigger.id;
					this.lac = oldCellTowerNegativeTrigger.lac;
					this.mcc = oldCellTowerNegativeTrigger.mcc;
					this.mnc = oldCellTowerNegativeTrigger.mnc;
					return;
				}
			}					
		}		
	}
	
	public void setTriggerCount(int triggerCount)
	{
		this.triggerCount = triggerCount;
	}
	
	public void setIdTrigger(int triggerNotEquals)
	{
		this.triggerIdNotEquals = triggerNotEquals;
	}

	public void setMncTrigger(int triggerNotEquals)
	{
		this.triggerMncNotEquals = triggerNotEquals;
	}

	public void setLacTrigger(int triggerNotEquals)
	{
		this.triggerLacNotEquals = triggerNotEquals;
	}	

	public void setMccTrigger(int triggerNotEquals)
	{
		this.triggerMccNotEquals = triggerNotEquals;
	}	
	
	public boolean scan()
	{
		boolean result = false;
		getNewValues();
		// At most one increment per scan even if several fields differ; fields are tested in the
		// order ID, MCC, MNC, LAC.
		if (triggerIdNotEquals != -1 && id != triggerIdNotEquals)
			count++;
		else if (triggerMccNotEquals != -1 && mcc != triggerMccNotEquals)
			count++;
		else if (triggerMncNotEquals != -1 && mnc != triggerMncNotEquals)
			count++;
		else if (triggerLacNotEquals != -1 && lac != triggerLacNotEquals)
			count++;
		else
			count = 0;
		
		// Equality rather than >= makes it fire once per run of mismatches: with triggerCount 3
		// and ID target 100, readings 200, 200, 200, 200 give counts 1, 2, 3, 4 and results false,
		// false, true, false; a reading of 100 then resets the count to 0. A triggerCount of 0 or
		// less never fires.
		if (triggerCount > 0 && count == triggerCount)
			result = true;
		return result;
	}
	
	public int getReason()
	{
		// Reason code for a negative cell tower trigger
		return 15;
	}	
	
	public String toString()
	{
		return "CellTowerNegativeTrigger: Count (" + triggerCount + "), ID (" + triggerIdNotEquals + "), MNC (" + triggerMncNotEquals + "), LAC (" + triggerLacNotEquals + "), MCC (" + triggerMccNotEquals + ")\n";
	}

	public String getName()
	{
		return "CellTowerNegativeTrigger";
	}
	
	/**
	 * Writes only the configuration, not the counter or readings; deserialize() must read the same
	 * fields in this order.
	 */
	public void serialize(DataOutputStream dos) throws IOException
	{
		dos.writeInt(VERSION);
		dos.writeInt(triggerCount);
		dos.writeInt(triggerIdNotEquals);
		dos.writeInt(triggerMncNotEquals);
		dos.writeInt(triggerLacNotEquals);
		dos.writeInt(triggerMccNotEquals);		
	}
	
	public void deserialize(DataInputStream dis) throws IOException
	{
		int version = dis.readInt();
		// Data written at this version or an older one is accepted; a newer version is rejected.
		if(version > VERSION)
			throw new IOException("CellTowerNegativeTrigger.deserialize() - Unsupported version " + version);
		
		triggerCount = dis.readInt();
		triggerIdNotEquals = dis.readInt();
		triggerMncNotEquals = dis.readInt();
		triggerLacNotEquals = dis.readInt();
		triggerMccNotEquals = dis.readInt();		
	}	
}
