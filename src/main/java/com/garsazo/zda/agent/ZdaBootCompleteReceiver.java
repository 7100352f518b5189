/*
 * On boot completion, starts the agent's service class, but only when the active flag in the
 * private "ZDASettings" preferences is true, and marks the start intent with a boolean boot extra.
 * A static block installs the Android class factory when none is set yet, so a factory is in place
 * from class load onward.
 */
package com.garsazo.zda.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garsazo.platform.AndroidClassFactory;
import com.garsazo.platform.Platform;
import com.garsazo.platform.debug.Log;

/**
 * ZdaBootCompleteReceiver
 * Run at BOOT_COMPLETED event.
 * This restarts the ZDA Service if ZDA has been activated.
 */
public class ZdaBootCompleteReceiver extends BroadcastReceiver 
{
	  /**
	   * Runs once at class load, before any onReceive. An already installed factory is kept.
	   */
	  static 
	  {
		    if (null == Platform.getFactory()) 
		    {
		    	Platform.setFactory(new AndroidClassFactory());
		    }
	  }
	
	private static final String ACTION = Intent.ACTION_BOOT_COMPLETED;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.Debug("ZdaBootCompleteReceiver: OnReceive");
		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals(ACTION))
		{
			
			// Check shared preferences to see if have ACTIVATED - if not return.
			final SharedPreferences prefs = context.getSharedPreferences("ZDASettings", Context.MODE_PRIVATE);
			// Get the ZDA Active (Installed) preference.
			final boolean zdaActive = prefs.getBoolean(ZdaService.ZDA_ACTIVE_SETTING, false);
			
			// The false default means a device with no stored flag starts nothing.
			if (zdaActive)
			{
				// Starts the ZDA service during the bootup.
				Intent i = new Intent(context, ZdaService.class);
				i.putExtra("boot", true);			
				context.startService(i);

				Log.Debug("ZdaBootCompleteReceiver: Start Service");
			}
		
		} // action
	}
}
