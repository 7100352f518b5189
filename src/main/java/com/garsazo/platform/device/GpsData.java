/*
 * Holds one position reading as plain values, built by GPS.getData from a Location plus the
 * current satellite count. The sole constructor sets every field once and there are only getters,
 * so the NaN and -1 initializers are never observed by callers.
 */
package com.garsazo.platform.device;

public class GpsData {
	/**
	 * Tags the source: FINE for the gps provider and any provider it does not recognise, COARSE
	 * for the network provider.
	 */
	public static final int GPS_TYPE_FINE = 1;
	public static final int GPS_TYPE_COARSE = 2;
	
	private double latitude = Double.NaN;
	private double longitude = Double.NaN;
	private double accuracy = Double.NaN;
	private double bearing = Double.NaN;
	private double altitude = Double.NaN;
	private double speed = Double.NaN;
	private int numOfSatellites = -1;
	private long timeStamp = -1;
	private int type = GPS_TYPE_FINE;
	
	public GpsData(double latitude, double longitude, double accuracy,
			double bearing, double altitude, double speed,
			int numOfSatellites, long timeStamp, int type) {
		
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.bearing = bearing;
		this.altitude = altitude;
		this.speed = speed;
		this.numOfSatellites = numOfSatellites;
		this.timeStamp = timeStamp;
		this.type = type;
		
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public double getBearing() {
		return bearing;
	}

	public double getAltitude() {
		return altitude;
	}

	public double getSpeed() {
		return speed;
	}

	public int getNumOfSatellites() {
		return numOfSatellites;
	}

	public long getTimestamp() {
		return timeStamp;
	}
	
	public int getType() {
		return type;
	}
	
}
