/*
 * Contract for an access point source: scan, optionally powering Wi-Fi on, stop, and read results.
 */
package com.garsazo.platform.device;

public interface WiFiDataProvider {
	public void startScanning(boolean switchOn);
	public void stopScanning();
	public WiFiData[] getData();
}
