package com.garsazo.zda.agent.location;

/**
 * Told of each new location the agent gets.
 */
public interface GeoLocationListener
{
	public void locationUpdated(GeoLocation location);
}
