package com.garsazo.platform.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Process;

/**
 * Process-wide Android handles. ZdaService sets them in onCreate, before anything reads them.
 */
public class AndroidUtils {

	private static Context applicationContext = null;
	private static Handler serviceHandler = null;

	public static synchronized void setApplicationContext(Context context) {
		applicationContext = context;
	}

	public static synchronized Context getApplicationContext() {
		return applicationContext;
	}

	public static synchronized void setServiceHandler(Handler handler) {
		serviceHandler = handler;
	}

	public static synchronized Handler getServiceHandler() {
		return serviceHandler;
	}

	/**
	 * Checks that every permission is granted to this app.
	 * @param permissions Names of the permissions to check
	 * @param missing Receives the names of the missing permissions, separated by ", "
	 * @return True if all permissions are granted
	 */
	public static boolean checkPermissions(String[] permissions, StringBuffer missing) {
		Context ctx = getApplicationContext();
		boolean granted = true;
		for (int i = 0; i < permissions.length; i++) {
			if (ctx.checkPermission(permissions[i], Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
				if (!granted) {
					missing.append(", ");
				}
				missing.append(permissions[i]);
				granted = false;
			}
		}
		return granted;
	}
}
