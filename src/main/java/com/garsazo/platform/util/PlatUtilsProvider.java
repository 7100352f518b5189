package com.garsazo.platform.util;

/**
 * Platform hooks used through the PlatUtils facade.
 */
public interface PlatUtilsProvider {
	public void acquireWakelock();
	public void releaseWakelock();
	public byte[] generateSHA1(byte[] data);
	public byte[] encryptData(byte[] data, byte[] key);
	public byte[] decryptData(byte[] data, byte[] key);
	public long getElapsedTimeMillis();
	public void openURLInBrowser(String url, String title, String description);
	public String replace(String s, String find, String with);
}
