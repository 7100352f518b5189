package com.garsazo.zda.agent.location;

import com.garsazo.platform.Platform;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.device.GpsData;
import com.garsazo.platform.device.GpsDataProvider;
import com.garsazo.platform.device.WiFiDataProvider;
import com.garsazo.zda.client.api.ApiConstants;

/**
 * One attempt to get a fix of a required accuracy within a timeout. It listens to GPS and
 * network locations and scans WiFi while it runs, and stops both however it ends.
 */
public class LocationShot extends Thread
{
	private volatile int requiredAccuracy;
	private volatile int timeoutSecs;
	private int pollIntervalSecs;
	private int maxFixAgeSecs;
	private volatile boolean aborted = false;
	private LocationShotListener listener = null;

	/**
	 * @param requiredAccuracy Metres a fix must be within
	 * @param timeoutSecs Seconds to wait for such a fix
	 * @param pollIntervalSecs Seconds between looks at the latest fix
	 * @param maxFixAgeSecs Seconds a fix may be old and still count
	 */
	public LocationShot(int requiredAccuracy, int timeoutSecs, int pollIntervalSecs, int maxFixAgeSecs)
	{
		this.requiredAccuracy = requiredAccuracy;
		this.timeoutSecs = timeoutSecs;
		this.pollIntervalSecs = pollIntervalSecs;
		this.maxFixAgeSecs = maxFixAgeSecs;
	}

	public void setLocationShotListener(LocationShotListener listener)
	{
		this.listener = listener;
	}

	public void setRequiredAccuracy(int requiredAccuracy)
	{
		this.requiredAccuracy = requiredAccuracy;
	}

	/**
	 * The timeout counts from the start of the shot.
	 */
	public void setTimeout(int timeoutSecs)
	{
		this.timeoutSecs = timeoutSecs;
	}

	public void abort()
	{
		aborted = true;
		interrupt();
	}

	public void run()
	{
		GpsDataProvider provider = Platform.getFactory().createGpsDataProvider();
		// The WiFi list goes into the location report
		WiFiDataProvider wifi = Platform.getFactory().createWiFiDataProvider();
		wifi.startScanning(true);
		provider.startListening();
		long start = System.currentTimeMillis();
		GpsData fix = null;
		boolean timedOut = false;

		while (!aborted)
		{
			GpsData data = provider.getData();
			long now = System.currentTimeMillis();
			if (data != null && data.getAccuracy() <= requiredAccuracy &&
				now - data.getTimestamp() <= maxFixAgeSecs * 1000L)
			{
				fix = data;
				break;
			}
			if (now - start >= timeoutSecs * 1000L)
			{
				timedOut = true;
				break;
			}
			try
			{
				sleep(pollIntervalSecs * 1000L);
			}
			catch (InterruptedException e)
			{
				// abort() - the loop ends on the flag
			}
		}
		provider.stopListening();
		wifi.stopScanning();

		if (listener == null)
			return;
		if (fix != null)
		{
			Log.Debug("LocationShot: got fix, accuracy " + fix.getAccuracy());
			listener.onCompleted(new GeoLocation(fix));
		}
		else if (timedOut)
			listener.onTimeout();
		else
			listener.onError(ApiConstants.ERROR_GENERIC, "Location shot aborted.");
	}
}
