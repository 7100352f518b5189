package com.garsazo.platform.transport;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.garsazo.platform.debug.Log;
import com.garsazo.platform.util.AndroidUtils;

/**
 * Sends SMS through SmsManager and hands incoming SMS to a listener.
 */
public class SMS implements CommsProvider {

	private static final String ACTION_SMS_SENT = "com.garsazo.zda.SMS_SENT.";
	private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	/**
	 * Each send gets its own action, so every sent result reaches the listener of its own message.
	 */
	private static int nextMessageId = 0;

	private BroadcastReceiver incomingReceiver = null;

	public boolean registerForService() {
		// SMS needs no registration
		return true;
	}

	public synchronized void startListening(final CommsListener listener) {
		stopListening();
		incomingReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				try {
					boolean handled = false;
					SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
					if (messages != null && messages.length > 0) {
						// The parts of a long message arrive together, in order
						StringBuilder body = new StringBuilder();
						for (int i = 0; i < messages.length; i++) {
							body.append(messages[i].getMessageBody());
						}
						handled = listener.SMSMessageReceived(messages[0].getOriginatingAddress(), body.toString());
					}
					// Messages for the agent are kept out of the user's inbox
					if (handled && isOrderedBroadcast()) {
						abortBroadcast();
					}
				} catch (Exception e) {
					Log.Exception("Exception reading incoming SMS - " + e.getMessage());
				}
			}
		};
		AndroidUtils.getApplicationContext().registerReceiver(incomingReceiver, new IntentFilter(ACTION_SMS_RECEIVED));
	}

	public synchronized void stopListening() {
		if (incomingReceiver != null) {
			try {
				AndroidUtils.getApplicationContext().unregisterReceiver(incomingReceiver);
			} catch (Exception e) {
				Log.Exception("Exception stopping listening for SMS - " + e.getMessage());
			}
			incomingReceiver = null;
		}
	}

	/**
	 * The radio reports the result of the send through the sent PendingIntent; only then is
	 * resultListener told.
	 */
	public void sendMessage(String to, String payload, final CommsListener resultListener) {
		final Context ctx = AndroidUtils.getApplicationContext();
		String action;
		synchronized (SMS.class) {
			action = ACTION_SMS_SENT + (nextMessageId++);
		}
		BroadcastReceiver sentReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				ctx.unregisterReceiver(this);
				boolean success = (getResultCode() == Activity.RESULT_OK);
				Log.Debug("SMS: sent result " + getResultCode());
				if (resultListener != null) {
					resultListener.messageSent(success);
				}
			}
		};
		ctx.registerReceiver(sentReceiver, new IntentFilter(action));
		try {
			PendingIntent sentIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(action), 0);
			SmsManager.getDefault().sendTextMessage(to, null, payload, sentIntent, null);
		} catch (Exception e) {
			Log.Exception("Exception sending SMS - " + e.getMessage());
			ctx.unregisterReceiver(sentReceiver);
			if (resultListener != null) {
				resultListener.messageSent(false);
			}
		}
	}
}
