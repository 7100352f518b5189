package com.garsazo.zda.agent.location;

import com.garsazo.platform.device.GpsData;

/**
 * A location fix as the agent keeps it.
 */
public class GeoLocation
{
	private GpsData data;

	public GeoLocation(GpsData data)
	{
		this.data = data;
	}

	public GpsData getGpsData()
	{
		return data;
	}

	/**
	 * @return The fix in the parcelable form that clients receive
	 */
	public com.garsazo.zda.client.api.GeoLocation getApiGeoLocation()
	{
		String method = (data.getType() == GpsData.GPS_TYPE_COARSE) ? "network" : "gps";
		return new com.garsazo.zda.client.api.GeoLocation(data.getLatitude(), data.getLongitude(),
				data.getAccuracy(), data.getTimestamp(), method, data.getSpeed());
	}
}
