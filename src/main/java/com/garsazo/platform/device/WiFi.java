/*
 * Collects nearby access points from the WiFiScanner instance and converts each scan result to
 * WiFiData. startScanning can switch the radio on first and records whether it did, so
 * stopScanning switches it off again only in that case. getData can be polled at any time and
 * converts the scanner's current list.
 */
package com.garsazo.platform.device;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.garsazo.common.WiFiScanner;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.util.AndroidUtils;

import java.util.List;

public class WiFi implements WiFiDataProvider {
	/**
	 * True only while this object has enabled the radio itself; never set when Wi-Fi was already
	 * on.
	 */
	private boolean switchedWifiOn = false;
	private WiFiScanner scanner = WiFiScanner.getInstance();
	
	public void startScanning(boolean switchOn) {
		try {
			if(switchOn && !isWiFiSwitchedOn()) {
				// switchWiFiOn logs its own failures, so scanning still starts even if enabling
				// failed.
				switchWiFiOn();
			}
			scanner.startScanning();
		} catch(Exception e) {
			Log.Exception("Exception starting listening for Wifi updates - " + e.getMessage());
		} 
	}
	
	public void stopScanning() {
		try {
			scanner.stopScanning();
			
			// Skipped if scanner.stopScanning throws. The flag is cleared even when disabling
			// fails, since switchWiFiOff only logs failures.
			if(switchedWifiOn) {
				switchWiFiOff();
				switchedWifiOn = false;
			}
			
		} catch(Exception e) {
			Log.Exception("Exception stopping listening for Wifi updates - " + e.getMessage());
		}
	}

	public WiFiData[] getData() {
		WiFiData[] results = null;
		List<ScanResult> wifis = scanner.getWifiList();
		if(wifis != null && wifis.size() > 0) {
			results = new WiFiData[wifis.size()];
			for(int i=0;i<wifis.size();i++) {
				ScanResult res = wifis.get(i);
				// Mode is always null here; the security text loses its brackets and the frequency
				// becomes a channel number.
				results[i] = new WiFiData(res.BSSID, res.SSID, null,
					removeBrackets(res.capabilities), res.level, convertFreqToChannel(res.frequency));
			}
		} else {
			// Never returns null: a missing or empty list gives an empty array.
			results = new WiFiData[0];
		}
		return results;
	}

	private String removeBrackets(String old) {
		if(old == null || old.length() == 0) {
			return "";
		}
		// Order matters: joints between groups become spaces before lone brackets are dropped, so
		// "[WPA2-PSK-CCMP][ESS]" becomes "WPA2-PSK-CCMP ESS".
		old = old.replace("][", " ");
		old = old.replace("]", "");
		old = old.replace("[", "");
		return old;
	}

	private int convertFreqToChannel(int frequency) {
		// Maps 2.4 GHz centre frequencies in MHz to channels 1 to 14, so 2437 gives 6; any other
		// value, including 5 GHz ones, yields -1.
		switch(frequency) {
			case 2412: return 1;
			case 2417: return 2;
			case 2422: return 3;
			case 2427: return 4;
			case 2432: return 5;
			case 2437: return 6;
			case 2442: return 7;
			case 2447: return 8;
			case 2452: return 9;
			case 2457: return 10;
			case 2462: return 11;
			case 2467: return 12;
			case 2472: return 13;
			case 2484: return 14;
		}
		
		return -1;
	}
	
	
	public boolean isWiFiSwitchedOn(){
		try {
			Context ctx = AndroidUtils.getApplicationContext();
			WifiManager wifiMgr = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
			if(wifiMgr == null) {
				Log.Debug("Failed to get WIFI manager");
			} else {
				int wifiState = wifiMgr.getWifiState();

				Log.Debug("Current WIFI state = " + wifiState);

				// ENABLING counts as on, so a radio still starting up is not switched on again; a
				// missing manager or an exception reports off.
				if(wifiState == WifiManager.WIFI_STATE_ENABLED ||
					wifiState == WifiManager.WIFI_STATE_ENABLING) {
						Log.Debug("WIFI is enabled");
						return true;
				} else {
					// All other states are considered to be disabled
				}
			}
		} catch (Exception e) {
			Log.Exception("Exception getting wifi state - " + e.getMessage());
		}
		
		Log.Debug("WIFI is disabled");
		return false;
	}
	
	public void switchWiFiOn() {
		boolean ret = false;
		try {
			Context ctx = AndroidUtils.getApplicationContext();
			WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			
			Log.Message("Setting WIFI ON");
			// switchedWifiOn is set only when the request is accepted.
			ret = wm.setWifiEnabled(true);
			
			if(ret) {
				switchedWifiOn = true;
			} else {
				Log.Warning("Enable WiFi failed");
			}
		} catch(Exception e) {
			Log.Exception("Exception turning wifi on - " + e.getMessage());
		}
	}
	
	public void switchWiFiOff() {
		try {
			Context ctx = AndroidUtils.getApplicationContext();
			WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			
			if(!wm.isWifiEnabled()) {
				Log.Warning("Wifi is disabled already, setting off anyway");
			}
			
			Log.Message("Setting WIFI OFF");
			boolean disabled = wm.setWifiEnabled(false);
			if(!disabled) {
				Log.Warning("Failed to disable WiFi");
			}
		} catch(Exception e) {
			Log.Exception("Exception turning wifi off - " + e.getMessage());
		}
	}

}
