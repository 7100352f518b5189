package com.garsazo.platform.device;

import com.garsazo.platform.Platform;

/**
 * Static facade. Every call forwards to one DeviceInfoProvider, created by the platform factory
 * when this class loads.
 */
public class DeviceInfo {

	private static DeviceInfoProvider info = Platform.getFactory().createDeviceInfoProvider();

	/**
	 * Model of the device
	 * @return String with model
	 */
	public static String getDeviceName() {
		return info.getDeviceName();
	}

	/**
	 * Manufacturer of the device
	 * @return String with manufacturer
	 */
	public static String getManufacturerName() {
		return info.getManufacturerName();
	}

	/**
	 * Returns the version number of the platform the device is running
	 * @return String containing platform version
	 */
	public static String getPlatformVersion() {
		return info.getPlatformVersion();
	}

	/**
	 * Returns a string describing the current software version installed on the device
	 * @return String of the software version
	 */
	public static String getSoftwareVersion() {
		return info.getSoftwareVersion();
	}

	/**
	 * Returns a string that identifies a unique Id of the device
	 * @return String containing unique id for the device
	 */
	public static String getDeviceId() {
		// With DeviceInfoImpl this can be null if no identifier could be read or generated.
		return info.getDeviceId();
	}

	/**
	 * Returns the id that has been given by push provider
	 * @return String containing push id for the device
	 */
	public static String getPushId() {
		// With DeviceInfoImpl this stays null until DeviceInfoImpl.setPushId is called.
		return info.getPushId();
	}

	/**
	 * Returns the current battery level
	 * @return Battery level
	 */
	public static int getBatteryLevel() {
		return info.getBatteryLevel();
	}

	/**
	 * Returns whether the device is currently on charge
	 * @return True if on external power
	 */
	public static boolean getOnCharge() {
		return info.getOnCharge();
	}

	public static String getPlatformAcronym() {
		return info.getPlatformAcronym();
	}

	/**
	 * With DeviceInfoImpl this is null unless a phone number is known and the home MCC lies in 310
	 * to 316.
	 */
	public static String getPhoneNumberForRegistration() {
		return info.getPhoneNumberForRegistration();
	}

	public static String getMSISDN() {
		return info.getMSISDN();
	}

	public static String getIMEINumber() {
		return info.getIMEINumber();
	}

	/**
	 * With DeviceInfoImpl this is -1 when the IMSI is missing, shorter than three characters, or
	 * non-numeric.
	 */
	public static int getHomeMCC() {
		return info.getHomeMCC();
	}

	public static String getHomeCountryCode() {
		return info.getHomeCountryCode();
	}

	public static String getIMSINumber() {
		return info.getIMSINumber();
	}

	public static String getCurrentNetworkName() {
		return info.getCurrentNetworkName();
	}

	/**
	 * Get the current signal strength
	 * @return Signal strength
	 */
	public static int getSignalLevel() {
		// With DeviceInfoImpl this is the last reading of a listener that must first be started.
		return info.getSignalLevel();
	}

	public static boolean isRoaming() {
		return info.isRoaming();
	}
}
