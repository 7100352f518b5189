/*
 * Tracks the device's latest position from both the network and GPS location providers and reports
 * it as GpsData. startListening registers this object for location and GPS status callbacks on the
 * service handler's thread. Those callbacks update the stored location, the satellite count and
 * the first-fix flag, and getData reads them at any time. stopListening unregisters and resets the
 * state, so getData returns null until a new update arrives.
 */
package com.garsazo.platform.device;

import android.app.PendingIntent;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.garsazo.platform.debug.Log;
import com.garsazo.platform.util.AndroidUtils;

import java.util.Iterator;

public class GPS implements GpsDataProvider, LocationListener, GpsStatus.Listener {

	/**
	 * Read and written only through the synchronized accessors below; holds the most recent
	 * accepted update, or null before the first one and after stopListening.
	 */
	private Location currentLocation = null;
	/**
	 * Satellites used in the last fix; starts at 0, but stopListening leaves it at -1 until the
	 * next satellite status event.
	 */
	private int numOfSatellites = 0;
	/**
	 * Set by the first-fix status event and cleared only by stopListening, so after a restart
	 * network updates are accepted again until GPS fixes anew.
	 */
	private boolean gotGpsFix = false;
	
	PendingIntent networkPendingIntent = null;
	PendingIntent gpsPendingIntent = null;

	private synchronized void setCurrentLocation(Location location) {
		currentLocation = location;
	}

	private synchronized Location getCurrentLocation() {
		return currentLocation;
	}

	public void startListening() {
		// Registration runs on the service handler's thread, so location callbacks arrive on that
		// thread's looper; zero minimum time and distance asks for every update. One try covers
		// all three calls, so if the network registration throws, GPS and status listening are
		// skipped too.
		AndroidUtils.getServiceHandler().post(new Runnable() {
		    public void run() {
				try {
					Context ctx = AndroidUtils.getApplicationContext();
					LocationManager locMgr = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
					locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
												0,  // Minimum time
												0,  // Minimum distance
												GPS.this);
					locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,
												0,  // Minimum time
												0,  // Minimum distance
												GPS.this);
					locMgr.addGpsStatusListener(GPS.this);
				} catch (Exception e) {
					Log.Exception("Error requesting location updates from LocationManager - " + e.getMessage());
				} 		        
		    }
		});
	}

	public void stopListening() {
		AndroidUtils.getServiceHandler().post(new Runnable() {
		    public void run() {
				try {
					Context ctx = AndroidUtils.getApplicationContext();
					LocationManager locMgr = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
					// Updates first: the GpsStatus call throws where those APIs are gone
					locMgr.removeUpdates(GPS.this);
					// An update queued before the removal may have set it again
					setCurrentLocation(null);
					locMgr.removeGpsStatusListener(GPS.this);
				} catch (Exception e) {
					Log.Exception("Error removing location updates from LocationManager - " + e.getMessage());
				}		        
		    }
		});
		// These resets run at once on the caller's thread, usually before the posted removal runs,
		// which is why the runnable clears the location again.
		setCurrentLocation(null);
		numOfSatellites = -1;
		gotGpsFix = false;
	}

	public GpsData getData() {
		GpsData result = null;
		Location location = getCurrentLocation();
		if (location != null) {
			// Providers other than network and gps count as GPS_TYPE_FINE.
			int type = GpsData.GPS_TYPE_FINE;
			if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
				type = GpsData.GPS_TYPE_COARSE;
			} else if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				type = GpsData.GPS_TYPE_FINE;
			}
			// The satellite count comes from the status listener, not from the Location, so it can
			// belong to a later event than the position.
			result = new GpsData(location.getLatitude(),
								location.getLongitude(),
								location.getAccuracy(),
								location.getBearing(),
								location.getAltitude(),
								location.getSpeed(),
								numOfSatellites,
								location.getTime(),
								type);
		}
		return result;
	}

	public void onLocationChanged(Location location) {
		try {
			String provider = location.getProvider();
			// Once a GPS fix is obtained, only GPS updates are accepted
			if (gotGpsFix && !provider.equals(LocationManager.GPS_PROVIDER)) {
				Log.Debug("Ignoring location update from " + provider + " provider");
				return;
			}
			
			// Before the first fix every update replaces the last whatever its accuracy, so a
			// network update with accuracy 1500 overwrites a GPS one with accuracy 10.
			Log.Debug("Got location update from " + provider + " provider, accuracy " + location.getAccuracy());
			setCurrentLocation(location);
			
		} catch (Exception e) {
			Log.Exception("Exception handling onLocationChanged " + e.getMessage());
		}
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onGpsStatusChanged(int event) {
		// Counts only satellites used in the fix, not all visible ones: 9 in view with 6 used
		// gives 6.
		if(event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
			try {
				Context ctx = AndroidUtils.getApplicationContext();
				LocationManager locMgr = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
				// Passing null makes getGpsStatus allocate a new GpsStatus on each call.
				GpsStatus status = locMgr.getGpsStatus(null);
				Iterable<GpsSatellite> sats = status.getSatellites();
				Iterator<GpsSatellite> it = sats.iterator();
				int satUsedInFix = 0;
				while(it.hasNext()) {
					GpsSatellite sat = it.next();
					if(sat.usedInFix()) { 
						satUsedInFix++;
					}
				}
				numOfSatellites = satUsedInFix;
				
			} catch (Exception e) {
				Log.Exception("Error getting number of satellites - " + e.getMessage());
			}
			
		} else if(event == GpsStatus.GPS_EVENT_FIRST_FIX) {
			Log.Debug("Got GPS fix");
			gotGpsFix = true;
		}
	}

}
