package com.garsazo.zda.client.api;

import com.garsazo.zda.client.api.GeoLocation;

/**
 * Callbacks the agent makes to a client.
 */
interface ZDAEventListener {
	void onComplete(int actionCode, String message);
	void onError(int errorCode, String message);
	void onLocationShotResponse(in GeoLocation location);
	void onLocationUpdate(in GeoLocation location);
	void onMessageNotify(int count);
	void onVersionResponse(String version);
	void onAuthenticationComplete(String usertoken);
	void onXmlResponse(int messageId, String xml);
}
