/*
 * Device, SIM and network facts that DeviceInfo forwards each static call to; identifiers and
 * names are strings, while battery, signal and home MCC are ints.
 */
package com.garsazo.platform.device;

public interface DeviceInfoProvider {

	/**
	 * Model of the device
	 * @return String with model
	 */
	String getDeviceName();
	String getManufacturerName();
	String getPlatformVersion();
	String getSoftwareVersion();
	String getDeviceId();
	String getPushId();
	int getBatteryLevel();
	boolean getOnCharge();
	String getPlatformAcronym();
	String getPhoneNumberForRegistration();
	String getMSISDN();
	String getIMEINumber();
	int getHomeMCC();
	String getHomeCountryCode();
	String getIMSINumber();
	String getCurrentNetworkName();
	int getSignalLevel();
	boolean isRoaming();
}
