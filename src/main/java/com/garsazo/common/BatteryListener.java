package com.garsazo.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.garsazo.platform.debug.Log;
import com.garsazo.platform.util.AndroidUtils;

/**
 * Because the battery broadcast is sticky, registering delivers the current state straight away.
 * Level and plug state change only in onReceive.
 */
public class BatteryListener extends BroadcastReceiver
{
	/**
	 * Stays -1 until the first broadcast arrives. It returns to -1 whenever a broadcast lacks
	 * EXTRA_LEVEL.
	 */
	private int level = -1;
	private boolean pluggedIn = false;
	
	
	//
	// Interface methods
	//
	
	public int getLevel()
	{
		return level;
	}


	public boolean getPluggedIn()
	{
		return pluggedIn;
	}


	public void startListening()
	{
		try
		{
			Context ctx = AndroidUtils.getApplicationContext();
			ctx.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
		catch (Exception e)
		{
			Log.Exception("Exception starting listening for battery updates - " + e.getMessage());
		}
	}


	public void stopListening()
	{
		try
		{
			Context ctx = AndroidUtils.getApplicationContext();
			ctx.unregisterReceiver(this);
		}
		catch (Exception e)
		{
			Log.Exception("Exception starting listening for battery updates - " + e.getMessage());
		}
	}


	//
	// Broadcast receiver method
	//
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// This is the raw EXTRA_LEVEL value; it is not scaled by EXTRA_SCALE.
			level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

			switch (status)
			{
				case BatteryManager.BATTERY_STATUS_CHARGING:
				{
					pluggedIn = true;
					break;
				}
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				{
					pluggedIn = false;
					break;
				}
				// For any other status, the plug source decides. Only AC and USB count as plugged
				// in, so other plug types read as unplugged.
				default:
				{
					switch (plugged)
					{
						case BatteryManager.BATTERY_PLUGGED_AC:
						case BatteryManager.BATTERY_PLUGGED_USB:
						{
							pluggedIn = true;
							break;
						}
						default:
						{
							pluggedIn = false;
							break;
						}
					}
					break;
				}
			}
			
			Log.Debug("Got battery level=" + level + ", plugged in=" + pluggedIn);
		}
		catch (Exception e)
		{
			Log.Exception("Exception getting battery info - " + e.getMessage());
		}
	}
	
}
