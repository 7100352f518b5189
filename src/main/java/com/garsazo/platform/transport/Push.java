package com.garsazo.platform.transport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garsazo.platform.debug.Log;
import com.garsazo.platform.device.DeviceInfoImpl;
import com.garsazo.platform.util.AndroidUtils;
import com.garsazo.zda.agent.Agent;

/**
 * Push messages through the device's push service, using its REGISTER, REGISTRATION and RECEIVE
 * intents.
 */
public class Push implements CommsProvider {

	private static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";

	private BroadcastReceiver registrationReceiver = null;
	private BroadcastReceiver messageReceiver = null;

	/**
	 * The push service answers with a REGISTRATION broadcast carrying the registration id, which is
	 * then sent on to the server.
	 */
	public synchronized boolean registerForService() {
		try {
			Context ctx = AndroidUtils.getApplicationContext();
			if (registrationReceiver == null) {
				registrationReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						String id = intent.getStringExtra("registration_id");
						if (id != null) {
							Log.Message("Push: registered with id " + id);
							DeviceInfoImpl.setPushId(id);
							Agent.sharedInstance().getEventScheduler().schedulePushRegistration(0);
						} else {
							Log.Warning("Push: registration failed - " + intent.getStringExtra("error"));
						}
					}
				};
				// The push service sends with the application's package name as category
				IntentFilter filter = new IntentFilter(ACTION_REGISTRATION);
				filter.addCategory(ctx.getPackageName());
				ctx.registerReceiver(registrationReceiver, filter);
			}
			Intent register = new Intent(ACTION_REGISTER);
			register.setPackage(PUSH_SERVICE_PACKAGE);
			// Identifies this application to the push service
			register.putExtra("app", PendingIntent.getBroadcast(ctx, 0, new Intent(), 0));
			register.putExtra("sender", Agent.sharedInstance().getConfiguration().getSetting("PUSH_SENDER"));
			return ctx.startService(register) != null;
		} catch (Exception e) {
			Log.Exception("Exception registering for push - " + e.getMessage());
			return false;
		}
	}

	public synchronized void startListening(final CommsListener listener) {
		stopListeningForMessages();
		messageReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String payload = intent.getStringExtra("payload");
				if (payload != null) {
					listener.pushMessageReceived(payload);
				}
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_RECEIVE);
		filter.addCategory(AndroidUtils.getApplicationContext().getPackageName());
		AndroidUtils.getApplicationContext().registerReceiver(messageReceiver, filter);
	}

	public synchronized void stopListening() {
		stopListeningForMessages();
		if (registrationReceiver != null) {
			unregister(registrationReceiver);
			registrationReceiver = null;
		}
	}

	private void stopListeningForMessages() {
		if (messageReceiver != null) {
			unregister(messageReceiver);
			messageReceiver = null;
		}
	}

	private void unregister(BroadcastReceiver receiver) {
		try {
			AndroidUtils.getApplicationContext().unregisterReceiver(receiver);
		} catch (Exception e) {
			Log.Exception("Exception stopping listening for push - " + e.getMessage());
		}
	}

	public void sendMessage(String to, String payload, CommsListener resultListener) {
		// The device does not send push messages
		if (resultListener != null) {
			resultListener.messageSent(false);
		}
	}
}
