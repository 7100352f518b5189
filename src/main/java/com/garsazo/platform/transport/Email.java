package com.garsazo.platform.transport;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garsazo.platform.debug.Log;
import com.garsazo.platform.util.AndroidUtils;

/**
 * Hands a message to the user's mail app, which sends it once the user confirms.
 */
public class Email implements CommsProvider {

	public boolean registerForService() {
		return true;
	}

	public void startListening(CommsListener listener) {
		// Mail is only sent, never received
	}

	public void stopListening() {
	}

	/**
	 * Success means a mail app took the message, not that it has been sent.
	 */
	public void sendMessage(String to, String payload, CommsListener resultListener) {
		boolean success = false;
		try {
			Context ctx = AndroidUtils.getApplicationContext();
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
			intent.putExtra(Intent.EXTRA_TEXT, payload);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (intent.resolveActivity(ctx.getPackageManager()) != null) {
				ctx.startActivity(intent);
				success = true;
			} else {
				Log.Warning("Email: no mail app found");
			}
		} catch (Exception e) {
			Log.Exception("Exception sending email - " + e.getMessage());
		}
		if (resultListener != null) {
			resultListener.messageSent(success);
		}
	}
}
