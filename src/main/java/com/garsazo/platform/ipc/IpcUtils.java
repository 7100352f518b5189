/*
 * Static entry point that forwards listener comparison to a provider the platform factory creates
 * once, when the class is initialised.
 */
package com.garsazo.platform.ipc;

import com.garsazo.platform.Platform;
import com.garsazo.zda.client.api.ZDAEventListener;

public class IpcUtils {
	
	private static IpcUtilsProvider utils = Platform.getFactory().createIpcUtils();
	
	public static boolean compareListeners(ZDAEventListener listener1, ZDAEventListener listener2) {
		return utils.compareListeners(listener1, listener2);
	}
	
}
