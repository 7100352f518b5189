package com.garsazo.zda.agent.location;

/**
 * Receives the outcome of a LocationShot: exactly one of these is called.
 */
public interface LocationShotListener
{
	public void onCompleted(GeoLocation location);

	public void onTimeout();

	public void onError(int code, String msg);
}
