/*
 * Watches battery state through DeviceInfo and fires on the scan where the device goes onto
 * charge, drops to or below a minimum level, or rises to or above a maximum level. Each scan
 * compares fresh readings with the previous scan's, then stores them as the new baseline. A
 * threshold of -1 is disabled, and only the configuration is serialized.
 */
package com.garsazo.zda.agent.triggers;

import com.garsazo.platform.debug.Log;
import com.garsazo.platform.device.DeviceInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A trigger based on battery levels.  The trigger is only checked on a scan request.
 *
 */
public class PowerTrigger implements Trigger
{
	private static final int VERSION = 0;
	
	private boolean onCharge = false;
	/**
	 * Previous reading; -1 means none yet, which counts as being on the far side of either
	 * threshold.
	 */
	private int chargeLevel = -1;
	private boolean triggerOnCharge = false;
	private int triggerMinCharge = -1;
	private int triggerMaxCharge = -1;
	
	protected boolean newOnCharge = false;
	protected int newChargeLevel = -1;

	private int reason = 0;
	
	public PowerTrigger()
	{
		
	}
	
	protected void getNewValues()
	{
		newChargeLevel = DeviceInfo.getBatteryLevel();
		newOnCharge = DeviceInfo.getOnCharge();
	}
	
	public void initialize()
	{

	}

	public void uninitialize()
	{
		onCharge = false;
		chargeLevel = -1;
		newOnCharge = false;
		newChargeLevel = -1;
	}
	
	/**
	 * Keeps previous battery readings when an old trigger of the same class has identical
	 * configuration, so reapplying the same settings does not fire again on the first scan.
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
				PowerTrigger oldPowerTrigger = (PowerTrigger)oldTrigger;
				if(	oldPowerTrigger.triggerOnCharge == this.triggerOnCharge &&
					oldPowerTrigger.triggerMaxCharge == this.triggerMaxCharge &&
					oldPowerTrigger.triggerMinCharge == this.triggerMinCharge)
				{
					this.onCharge = oldPowerTrigger.onCharge;
					this.chargeLevel = oldPowerTrigger.chargeLevel;
					return;
				}
			}					
		}		
	}		
	
	public void setTriggerOnCharge(boolean triggerOnCharge)
	{
		this.triggerOnCharge = triggerOnCharge;
	}
	
	public void setMinCharge(int triggerMinCharge)
	{
		this.triggerMinCharge = triggerMinCharge;
	}

	public void setMaxCharge(int triggerMaxCharge)
	{
		this.triggerMaxCharge = triggerMaxCharge;
	}	
	
	public boolean scan()
	{
		boolean trigger = false;
		this.getNewValues();

		//On charge trigger
		if(this.triggerOnCharge && !this.onCharge && this.newOnCharge)
		{
			Log.Message("PowerTrigger: Triggering as device is now on charge");
			trigger = true;
			reason = 7;
		}

		//Charge level won't be -1 so the platform supports this
		if(this.newChargeLevel != -1) 
		{
			//Min charge trigger
			if (this.triggerMinCharge != -1 && this.newChargeLevel <= triggerMinCharge && (this.chargeLevel == -1 || this.chargeLevel > this.triggerMinCharge))
			{
				Log.Message("PowerTrigger: Triggering as device now below min charge level");
				trigger = true;
				reason = 5;
			}

			//Max charge trigger
			if (this.triggerMaxCharge != -1 && this.newChargeLevel >= triggerMaxCharge && (this.chargeLevel == -1 || this.chargeLevel < this.triggerMaxCharge))
			{
				Log.Message("PowerTrigger: Triggering as device is now above max charge level");
				trigger = true;
				reason = 6;
			}
		}		

		// The baseline is stored even when the level is -1, so the next known level is treated
		// like a first reading.
		this.onCharge = this.newOnCharge;
		this.chargeLevel = this.newChargeLevel;

		return trigger;
	}
	
	public int getReason()
	{
		return reason;
	}	

	public String toString()
	{
		return "PowerTrigger: OnCharge=" + this.triggerOnCharge + ", Min=" + this.triggerMinCharge + ", Max=" + this.triggerMaxCharge + "\n";
	}
	
	public String getName()
	{
		return "PowerTrigger";
	}
	
	public void serialize(DataOutputStream dos) throws IOException
	{
		dos.writeInt(VERSION);
		dos.writeBoolean(triggerOnCharge);
		dos.writeInt(triggerMinCharge);
		dos.writeInt(triggerMaxCharge);
	}
	
	public void deserialize(DataInputStream dis) throws IOException
	{
		int version = dis.readInt();
		if(version > VERSION)
			throw new IOException("PowerTrigger.deserialize() - Unsupported version " + version);
		
		triggerOnCharge = dis.readBoolean();
		triggerMinCharge = dis.readInt();
		triggerMaxCharge = dis.readInt();
	}	
}
