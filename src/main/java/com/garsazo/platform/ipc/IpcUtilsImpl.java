/*
 * Treats two event listeners as the same when their binders are equal; a null listener or null
 * binder gives false, even for two nulls.
 */
package com.garsazo.platform.ipc;

import com.garsazo.zda.client.api.ZDAEventListener;

public class IpcUtilsImpl implements IpcUtilsProvider {
	public boolean compareListeners(ZDAEventListener listener1, ZDAEventListener listener2) {
		if(listener1 == null || listener1.asBinder() == null || listener2 == null || listener2.asBinder() == null)
			return false;
		return listener1.asBinder().equals(listener2.asBinder());
	}
}
