/*
 * Returns the process-wide ZDABroker as a ZDAEventService; the first context passed is kept.
 */
package com.garsazo.zda.client.api;

import android.content.Context;

/**
 * ZDAClassFactory to provide the ZDAEventService
 *
 */
public class ZDAClassFactory {

	public static ZDAEventService getEventService(Context context){
		return ZDABroker.sharedInstance(context); 
	}
}
