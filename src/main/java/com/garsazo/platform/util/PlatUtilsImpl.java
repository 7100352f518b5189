package com.garsazo.platform.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;

import com.garsazo.platform.debug.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Android implementation of PlatUtilsProvider.
 */
public class PlatUtilsImpl implements PlatUtilsProvider {

	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/**
	 * One counted wake lock for the process: each acquire needs a matching release.
	 */
	private static PowerManager.WakeLock wakeLock = null;

	public synchronized void acquireWakelock() {
		try {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager)AndroidUtils.getApplicationContext().getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZDA:server");
				wakeLock.setReferenceCounted(true);
			}
			wakeLock.acquire();
		} catch (Exception e) {
			Log.Exception("Exception acquiring wake lock - " + e.getMessage());
		}
	}

	public synchronized void releaseWakelock() {
		try {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (Exception e) {
			Log.Exception("Exception releasing wake lock - " + e.getMessage());
		}
	}

	public byte[] generateSHA1(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (Exception e) {
			Log.Exception("Exception generating SHA-1 - " + e.getMessage());
			return null;
		}
	}

	/**
	 * AES-128 keyed by the first 16 bytes of key, with a random IV written before the cipher text.
	 */
	public byte[] encryptData(byte[] data, byte[] key) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);
			byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return result;
		} catch (Exception e) {
			Log.Exception("Exception encrypting data - " + e.getMessage());
			return null;
		}
	}

	public byte[] decryptData(byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (Exception e) {
			Log.Exception("Exception decrypting data - " + e.getMessage());
			return null;
		}
	}

	public long getElapsedTimeMillis() {
		return SystemClock.elapsedRealtime();
	}

	/**
	 * The browser shows its own title, so title and description are not passed on.
	 */
	public void openURLInBrowser(String url, String title, String description) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Started from a service, so the browser needs a task of its own
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AndroidUtils.getApplicationContext().startActivity(intent);
	}

	public String replace(String s, String find, String with) {
		return s.replace(find, with);
	}
}
