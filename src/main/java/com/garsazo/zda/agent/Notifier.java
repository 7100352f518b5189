/*
 * Announces new messages for a client by building a broadcast intent that carries the client id,
 * the message count and, when present, a guids string. It sends the intent through the application
 * context so that any registered receiver can pick it up. Any failure is logged and never reaches
 * the caller.
 */
package com.garsazo.zda.agent;

import android.content.Context;
import android.content.Intent;

import com.garsazo.common.util.StringUtils;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.util.AndroidUtils;

/**
 * Notifier Class
 * 
 * Provide notification of new messages for this client.
 * This notification works by sending a Broadcast intent to the system which others may register for.
 */
public class Notifier implements NotificationProvider
{
	/* (non-Javadoc)
	 * @see com.garsazo.zda.agent.NotificationProvider#sendNotification(java.lang.String, int, java.lang.String)
	 */
	public void sendNotification(String clientID, int messageCount, String guids) 
	{
		try
		{
			Intent intent = new Intent("com.garsazo.zda.NEW_MESSAGES_AVAILABLE");
			intent.putExtra("client_id", clientID);
			intent.putExtra("message_count", messageCount);
			// A null or empty guids string leaves the extra out entirely, so receivers must treat
			// it as optional.
			if (!StringUtils.isNullOrEmpty(guids))
				intent.putExtra("guids", guids);
			Context ctx = AndroidUtils.getApplicationContext();
			ctx.sendBroadcast(intent);
		}
		catch (Exception ex)
		{
			// Catching here means a missing context or a failed broadcast drops the notification
			// and only logs it.
			Log.Exception("Exception sending new message notification - " + ex.getMessage());
		}
	}
}
