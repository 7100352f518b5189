/*
 * Contract for a position source: start, stop, and poll the latest reading.
 */
package com.garsazo.platform.device;

public interface GpsDataProvider {
	public void startListening();
	public void stopListening();
	public GpsData getData();
}
