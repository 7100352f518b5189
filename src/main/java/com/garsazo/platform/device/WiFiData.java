/*
 * Describes one access point seen in a scan: MAC, SSID, mode, security text, signal level and
 * channel. Both constructors assign every field, and the copy constructor copies the references
 * field by field.
 */
package com.garsazo.platform.device;

public class WiFiData {
	private String mac = null;
	private String ssid = null;
	private String mode = null;
	private String security = null;
	private int RSSI = -1;
	/**
	 * As filled by WiFi.getData, -1 marks a frequency outside the 2.4 GHz table.
	 */
	private int channel = -1;
	
	public WiFiData(String mac, String ssid, String mode, String security, int RSSI, int channel) {
		this.mac = mac;
		this.ssid = ssid;
		this.mode = mode;
		this.security = security;
		this.RSSI = RSSI;
		this.channel = channel;
	}

	public WiFiData(WiFiData copyFrom) {
		this.mac = copyFrom.mac;
		this.ssid = copyFrom.ssid;
		this.mode = copyFrom.mode;
		this.security = copyFrom.security;
		this.RSSI = copyFrom.RSSI;
		this.channel = copyFrom.channel;
	}
	
	public String getMac() {
		return mac;
	}

	public String getSsid() {
		return ssid;
	}

	public String getMode() {
		return mode;
	}

	public String getSecurity() {
		return security;
	}

	public int getRssi() {
		return RSSI;
	}
	
	public int getChannel() {
		return channel;
	}
	
}
