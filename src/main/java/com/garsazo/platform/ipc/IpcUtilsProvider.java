/*
 * Platform hook for deciding whether two event listeners are the same one.
 */
package com.garsazo.platform.ipc;

import com.garsazo.zda.client.api.ZDAEventListener;

public interface IpcUtilsProvider {
	public boolean compareListeners(ZDAEventListener listener1, ZDAEventListener listener2);
}
