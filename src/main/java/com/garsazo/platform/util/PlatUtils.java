package com.garsazo.platform.util;

import com.garsazo.platform.Platform;

/**
 * Static facade. Every call forwards to one PlatUtilsProvider, created by the platform factory
 * when this class loads.
 */
public class PlatUtils {

	private static PlatUtilsProvider utils = Platform.getFactory().createPlatUtilsProvider();

	public static void acquireWakelock() {
		utils.acquireWakelock();
	}

	public static void releaseWakelock() {
		utils.releaseWakelock();
	}

	/**
	 * @return The 20-byte SHA-1 digest of data, or null on failure
	 */
	public static byte[] generateSHA1(byte[] data) {
		return utils.generateSHA1(data);
	}

	public static byte[] encryptData(byte[] data, byte[] key) {
		return utils.encryptData(data, key);
	}

	public static byte[] decryptData(byte[] data, byte[] key) {
		return utils.decryptData(data, key);
	}

	/**
	 * Monotonic milliseconds, unaffected by changes to the wall clock.
	 */
	public static long getElapsedTimeMillis() {
		return utils.getElapsedTimeMillis();
	}

	public static void openURLInBrowser(String url, String title, String description) {
		utils.openURLInBrowser(url, title, description);
	}

	/**
	 * Replaces every occurrence of find in s.
	 */
	public static String replace(String s, String find, String with) {
		return utils.replace(s, find, with);
	}
}
