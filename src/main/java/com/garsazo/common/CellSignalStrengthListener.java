package com.garsazo.common;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.garsazo.platform.debug.Log;
import com.garsazo.platform.util.AndroidUtils;

public class CellSignalStrengthListener extends PhoneStateListener
{
	/**
	 * Holds dBm from the last callback, or -1 before any arrives. It becomes 99 when the ASU is
	 * outside 0..31.
	 */
	private int rssi = -1;


	//
	// Interface methods
	//
	
	public int getSignalStrength()
	{
		return rssi;
	}
	
	
	public void startListening()
	{
		try
		{
			Context ctx = AndroidUtils.getApplicationContext();
			TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			
			tm.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
		}
		catch (Exception e)
		{
			Log.Exception("Exception starting listening for cell signal strength updates - " + e.getMessage());
		}
	}
	
	
	public void stopListening()
	{
		try
		{
			Context ctx = AndroidUtils.getApplicationContext();
			TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			
			tm.listen(this, PhoneStateListener.LISTEN_NONE);
		}
		catch (Exception e)
		{
			Log.Exception("Exception starting listening for cell signal strength updates - " + e.getMessage());
		}
	}
	
	
	//
	// Phone state listener methods
	//
	
	@Override
	public void onSignalStrengthChanged(int asu)
	{
		super.onSignalStrengthChanged(asu);
		
		// Convert Arbitrary Strength Units to dBm
		if ((asu <= 30) && (asu >= 0))
		{
			// Each ASU step adds 2 dBm from -113: ASU 0 gives -113, ASU 10 gives -93, ASU 30 gives
			// -53.
			rssi = -113 + (2 * asu);
		}
		else if (asu == 31)
		{
			// ASU 31 is the top of the scale.
			rssi = -51;
		}
		else
		{
			rssi = 99;
		}
	}


}
