/*
 * Answers device, SIM and network queries from build constants, system settings and the telephony
 * service; each telephony getter fetches TelephonyManager per call and logs and returns a fallback
 * if it throws. Battery and signal come from two static listeners and the push id from a static
 * field, so all instances share them. getPhoneNumberForRegistration combines getMSISDN with
 * getHomeMCC, which parses getIMSINumber.
 */
package com.garsazo.platform.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.garsazo.common.BatteryListener;
import com.garsazo.common.CellSignalStrengthListener;
import com.garsazo.common.util.StringUtils;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.util.AndroidUtils;

import java.util.UUID;

public class DeviceInfoImpl implements DeviceInfoProvider {

	/*****************************************************************************
	 * STATIC DATA
	 *****************************************************************************/

	private static String pushId = null;


	/**
	 * returns the model name
	 */
	public String getDeviceName(){
		return Build.MODEL;
	}

	/**
	 * Returns the manufacturer of the device
	 */
	public String getManufacturerName(){
		return Build.MANUFACTURER;
	}

	/**
	 * Returns the OS version installed
	 */
	public String getPlatformVersion(){
		return Build.VERSION.RELEASE;
	}

	/**
	 * Return Android version info string
	 * (same as PlatformVersion in Android case)
	 */
	public String getSoftwareVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Return a unique Id for this device
	 */
	public String getDeviceId()
	{
		// First choice is the secure ANDROID_ID setting; a null or empty value, or the one
		// rejected below, moves on to the next source.
		String ID = Settings.Secure.getString(AndroidUtils.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

		// this device ID has been seen on a number of different devices, most of which were tablets
		// treat it as faulty and fall back to the other IDs
		if("9774d56d682e549c".equalsIgnoreCase(ID))
		{
			Log.Warning("Detected known faulty ANDROID_ID, setting to null");
			ID = null;
		}

		if(StringUtils.isNullOrEmpty(ID))
		{
			Log.Warning("Failed to get Android ID");

			try
			{
				Context appCtx = AndroidUtils.getApplicationContext();
				TelephonyManager tm=(TelephonyManager)appCtx.getSystemService(Context.TELEPHONY_SERVICE);
				// Second choice is the telephony device id; the try swallows any failure so the
				// chain still reaches the stored id.
				ID = tm.getDeviceId();
			}
			catch(Exception e)
			{ }
		}

		if(StringUtils.isNullOrEmpty(ID))
		{
			Log.Warning("Failed to get telephony device ID");

			try
			{
				Context appCtx = AndroidUtils.getApplicationContext();
				SharedPreferences prefs = appCtx.getSharedPreferences("ZDASettings", Context.MODE_PRIVATE);

				// Last choice is an id kept in the ZDASettings preferences under DEVICE_ID; when
				// absent a random UUID is made and committed, so later calls reaching this step
				// return the same value.
				ID = prefs.getString("DEVICE_ID", null);
				if(StringUtils.isNullOrEmpty(ID))
				{
					ID = UUID.randomUUID().toString();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("DEVICE_ID", ID);
					editor.commit();
				}
			}
			catch(Exception e)
			{ }
		}

		// An empty id here means every source failed; it is still returned, possibly null, so
		// callers must handle that.
		if(StringUtils.isNullOrEmpty(ID))
		{
			Log.Warning("Failed to generate UUID");
		}

		return ID;
	}

	/**
	 * Static, so a push id set here is returned by getPushId on every instance; it stays null
	 * until set.
	 */
	public static void setPushId(String newPushId)
	{
		// Save push Id
		pushId = newPushId;
	}

	/**
	 * Returns the push id registered with push provider.
	 */
	public String getPushId() {
		return pushId;
	}

	/**
	 * One listener shared by all instances; battery level and charge state are whatever it
	 * currently holds, and start and stop are the only controls this class gives over it.
	 */
	private static BatteryListener batteryListener = new BatteryListener();

	public static void startListeningForBatteryUpdates()
	{
		batteryListener.startListening();
	}

	public static void stopListeningForBatteryUpdates()
	{
		batteryListener.stopListening();
	}

	@Override
	public int getBatteryLevel()
	{
		return batteryListener.getLevel();
	}

	@Override
	public boolean getOnCharge()
	{
		return batteryListener.getPluggedIn();
	}

	@Override
	public String getPlatformAcronym()
	{
		return "AN";
	}

	public String getPhoneNumberForRegistration() {
		try
		{
			// Null when there is no line number or the home MCC lies outside 310 to 316, which
			// getHomeMCC's -1 also fails; an IMSI starting 234 gives MCC 234, so null even with a
			// number present.
			String MSISDN = getMSISDN();

			if(StringUtils.isNullOrEmpty(MSISDN))
			{
				return null;
			}

			// check if phone is roaming by looking at the MCC for country
			int mcc = getHomeMCC();

			// if we're not in a US SIM's MCC range then don't automatically register
			if(mcc < 310 || mcc > 316)
			{
				return null;
			}

			Log.Debug("Using - " + MSISDN + " for registration");
			return MSISDN;
		}
		catch(Exception e)
		{
			Log.Exception("Exception getting phone number for registration - " + e.getMessage());
			return null;
		}
	}


	public String getMSISDN() {

		try
		{
			// Same pattern in the getters below: an exception from fetching the service or from
			// the query is logged as a warning and the fallback returned.
			Context appCtx = AndroidUtils.getApplicationContext();
			TelephonyManager tm=(TelephonyManager)appCtx.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getLine1Number();
		}
		catch(Exception e)
		{
			Log.Warning("Failed to get phone number - " + e.getMessage());
		}
		return null;
	}

	@Override
	public String getIMEINumber() {
		try
		{
			Context appCtx = AndroidUtils.getApplicationContext();
			TelephonyManager tm=(TelephonyManager)appCtx.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		}
		catch(Exception e)
		{
			Log.Warning("Failed to get IMEI - " + e.getMessage());
		}
		return null;
	}


	@Override
	public int getHomeMCC()
	{
		try
		{
			String imsi = getIMSINumber();
			if(imsi != null && imsi.length() >=3)
			{
				// Takes the first three IMSI digits: an IMSI beginning 310 gives 310. A null or
				// short IMSI, or non-digits that make parseInt throw, yields -1.
				return Integer.parseInt(imsi.substring(0, 3));
			}
		}
		catch (Exception e)
		{
			Log.Warning("Failed to get home MCC - " + e.getMessage());
		}
		return -1;
	}

	@Override
	public String getHomeCountryCode()
	{
		try
		{
			Context appCtx = AndroidUtils.getApplicationContext();
			TelephonyManager tm=(TelephonyManager)appCtx.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getSimCountryIso().toUpperCase();
		}
		catch(Exception e)
		{
			Log.Warning("Failed to get home country code - " + e.getMessage());
		}
		// Unlike the other telephony getters this falls back to an empty string, not null;
		// otherwise the ISO code is upper-cased, so us becomes US.
		return "";
	}

	@Override
	public String getIMSINumber() {
		try
		{
			Context appCtx = AndroidUtils.getApplicationContext();
			TelephonyManager tm=(TelephonyManager)appCtx.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getSubscriberId();
		}
		catch(Exception e)
		{
			Log.Warning("Failed to get IMSI - " + e.getMessage());
		}
		return null;
	}


	@Override
	public String getCurrentNetworkName() {
		try
		{
			Context appCtx = AndroidUtils.getApplicationContext();
			TelephonyManager tm=(TelephonyManager)appCtx.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getNetworkOperatorName();
		}
		catch(Exception e)
		{
			Log.Warning("Failed to get network name - " + e.getMessage());
		}
		return null;
	}

	/**
	 * Shared across instances like the battery listener; getSignalLevel returns whatever strength
	 * it currently holds.
	 */
	private static CellSignalStrengthListener signalStrengthListener = new CellSignalStrengthListener();

	public static void startListeningForSignalUpdates()
	{
		signalStrengthListener.startListening();
	}

	public static void stopListeningForSignalUpdates()
	{
		signalStrengthListener.stopListening();
	}

	@Override
	public int getSignalLevel() {
		return signalStrengthListener.getSignalStrength();
	}

	@Override
	public boolean isRoaming()
	{
		try
		{
			Context appCtx = AndroidUtils.getApplicationContext();
			TelephonyManager tm=(TelephonyManager)appCtx.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.isNetworkRoaming();
		}
		catch(Exception e)
		{
			Log.Warning("Failed to determine whether we're roaming - " + e.getMessage());
		}

		return false;
	}
}
