package com.garsazo.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.garsazo.platform.debug.Log;
import com.garsazo.platform.util.AndroidUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide singleton that starts a scan every REFRESH_INTERVAL while at least one caller has
 * started it. Results from BUFFER_COUNT batches are merged by BSSID before being published. An
 * access point missed in one scan still appears if it was seen in the other.
 */
public class WiFiScanner extends BroadcastReceiver
{
	private static final int BUFFER_COUNT = 2;
	private static final int REFRESH_INTERVAL = 1000;


	/**
	 * Reference count, so startScanning and stopScanning calls must be paired. Only the 0 to 1 and
	 * 1 to 0 transitions register or tear down.
	 */
	private int scanListeners = 0;
	private Timer refreshTimer = null;

	private HashMap<String, ScanResult> buffer = new HashMap<String, ScanResult>();
	private int currentBufferCount = 0;

	/**
	 * Null until BUFFER_COUNT batches have been merged, and again after clearData.
	 */
	private List<ScanResult> wifiList = null;
	

	
	
	//
	// Singleton
	//
	
	private static WiFiScanner instance = null;


	public static synchronized WiFiScanner getInstance()
	{
		if (instance == null)
		{
			instance = new WiFiScanner();
		}

		return instance;
	}


	private WiFiScanner()
	{
	}


	//
	// Interface methods
	//
	
	public synchronized boolean isScanning()
	{
		return (scanListeners > 0);
	}
	
	
	/**
	 * Returns the internal list itself. Each publish replaces it with a new list rather than
	 * changing the old one.
	 */
	public synchronized List<ScanResult> getWifiList()
	{
		return wifiList;
	}
	
	
	public synchronized void startScanning()
	{
		if (scanListeners == 0)
		{
			try
			{
				// Drops results from an earlier session, so the first published list holds only
				// new scans.
				clearData();
				
				final Context ctx = AndroidUtils.getApplicationContext();
				final WifiManager wifiMgr = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
				final IntentFilter filter  = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	
				ctx.registerReceiver(this, filter);
				
				refreshTimer = new Timer();
				// A delay of 0 starts the first scan at once. The task runs on the Timer thread,
				// which is why clearData is synchronized.
				refreshTimer.scheduleAtFixedRate(new TimerTask()
				{
				    public void run()
				    {
				    	int state = wifiMgr.getWifiState();
				    	// While WiFi is off, stale results are discarded instead of scanning.
				    	if (state == WifiManager.WIFI_STATE_DISABLED)
				    	{
				    		clearData();
				    	}
				    	else
				    	{
				        	wifiMgr.startScan();
				    	}
				    }
				}, 0, REFRESH_INTERVAL);
			}
			catch (Exception e)
			{
				Log.Exception("Exception starting Wifi scanner - " + e.getMessage());
			}
		}
		
		// Counted even if setup threw, so each startScanning still needs its matching
		// stopScanning.
		scanListeners++;
	}
	

	public synchronized void stopScanning()
	{
		scanListeners--;
		if (scanListeners == 0)
		{
			try
			{
				Context ctx = AndroidUtils.getApplicationContext();
				ctx.unregisterReceiver(this);
				
				if (refreshTimer != null)
				{
					// A cancelled Timer cannot be reused; the next start creates a new one.
					refreshTimer.cancel();
				}
			}
			catch (Exception e)
			{
				Log.Exception("Exception stopping Wifi scanner - " + e.getMessage());
			}
		}
	}

	
	//
	// Broadcast receiver
	//
	
	@Override
	public void onReceive(Context c, Intent intent)
	{
		// The list update goes through synchronized updateWifiList because the timer task touches
		// the same state from another thread.
		if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
		{
			try
			{
				Context ctx = AndroidUtils.getApplicationContext();
				WifiManager wifiMgr = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
				
				int state = wifiMgr.getWifiState();
				if (state != WifiManager.WIFI_STATE_DISABLED)
				{
					List<ScanResult> list = wifiMgr.getScanResults();
					updateWifiList(list);
				}
			}
			catch (Exception e)
			{
				Log.Exception("Exception getting wifi list - " + e.getMessage());
			}
		}
	}
	
	
	//
	// Private methods
	//
	
	private synchronized void clearData()
	{
		buffer.clear();
		currentBufferCount = 0;
		wifiList = null;
	}
	

	private synchronized void updateWifiList(List<ScanResult> wifis)
	{
		if (wifis != null)
		{
			// Add it to the buffer
			Iterator<ScanResult> it = wifis.iterator();
			while (it.hasNext())
			{
				ScanResult r = it.next();
				// A later result for the same BSSID replaces the earlier one, so each access point
				// appears once with its latest reading.
				buffer.put(r.BSSID, r);
			}
	
			// Check buffer
			if (++currentBufferCount == BUFFER_COUNT)
			{
				Log.Debug("WiFiScanner: processing...[" + wifis.size() + "][" + buffer.size() + "]");
	
				// Process buffer - update the final list
				processBuffer();
				currentBufferCount = 0;
			}
			else
			{
				Log.Debug("WiFiScanner: buffering...[" + wifis.size() + "][" + buffer.size() + "]");
			}
		}
	}
	
	
	private synchronized void processBuffer()
	{
		Collection<ScanResult> items = buffer.values();
		wifiList = new ArrayList<ScanResult>(items.size());
		
		Iterator<ScanResult> itBuffer = items.iterator();
		while (itBuffer.hasNext())
		{
			wifiList.add(itBuffer.next());
		}
		
		// Cleared after publishing, so each list reflects only its own batches.
		buffer.clear();
	}


}
