package com.garsazo.zda.client.api;

import com.garsazo.zda.client.api.ZDAEventListener;

/**
 * Calls a client makes to the agent; results come back through the listener.
 */
interface ZDAEventService {
	void getVersion(ZDAEventListener listener);
	void getProperty(String usertoken, String name, ZDAEventListener listener);
	void setProperty(String usertoken, String name, String value, ZDAEventListener listener);
	void authenticateUser(String usr, String pwd, ZDAEventListener listener);
	int sendXml(String usr, String xml, ZDAEventListener listener);
	void requestLocationShot(String usr, int highestAcceptedAccuracy, int timeoutSeconds, ZDAEventListener listener);
	void addLocationUpdateListener(String usr, ZDAEventListener listener);
	void removeLocationUpdateListener(String usr, ZDAEventListener listener);
	void addMessageCountUpdatesListener(String usr, ZDAEventListener listener);
	void removeMessageCountUpdateListener(String usr, ZDAEventListener listener);
	void cancelXmlRequest(String usr, int id, ZDAEventListener listener);
	void toggleLocation(String usr, boolean enable, ZDAEventListener listener);
}
