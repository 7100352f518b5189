/*
 * Shows the app's own version and asks the shared ZDABroker for the service's version, then shows
 * the reply or an error text in a second view. The broker answers through the listener, perhaps
 * from a binder or starter thread rather than the UI thread. So every result, including a failure
 * thrown at once, is built as a string and posted through mHandler. The handler then sets it on
 * the thread that created the activity. Only onError and onVersionResponse act; every other
 * callback is a no-op.
 */
package com.garsazo.zda.agent.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.widget.TextView;

import com.garsazo.zda.agent.Constants;
import com.garsazo.zda.agent.R;
import com.garsazo.zda.client.api.GeoLocation;
import com.garsazo.zda.client.api.ZDABroker;
import com.garsazo.zda.client.api.ZDAEventListener;

public class AboutActivity extends Activity {

	private TextView appVersion = null;
	private TextView serviceVersion = null;
	
	private static final int UPDATE_SERVICE_VERSION = 1;

	/***************************************************************************
	 * UI Lifecycle Management
	 **************************************************************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		appVersion = (TextView) findViewById(R.id.aboutVersion);
		serviceVersion = (TextView) findViewById(R.id.serviceVersion);
		// The version is appended after whatever text the layout already gives this view, with a
		// space between.
		appVersion.append(" ");
		appVersion.append(Constants.VERSION);
		try {
			// The call returns at once; the version arrives later through onVersionResponse or
			// onError.
			ZDABroker.sharedInstance(getApplicationContext()).getVersion(new ZdaEventListener());
		} catch (Exception e) {
			StringBuilder msg = new StringBuilder();
			msg.append(getResources().getString(R.string.version_error));
			msg.append(" ");
			msg.append("(");
			msg.append(e.getMessage());
			msg.append(")");
			// Even on this UI-thread path the text goes through the handler, so the view is
			// updated in one place only.
			mHandler.sendMessage(mHandler.obtainMessage(UPDATE_SERVICE_VERSION, msg.toString()));
		}		
	}

	/***************************************************************************
	 * Inner Classes
	 **************************************************************************/
	
	private class ZdaEventListener extends ZDAEventListener.Stub {

		@Override
		public void onComplete(int actionCode, String message) throws RemoteException {
			//Intentionally left empty
		}
		/**
		 * Builds text such as "<version_error> (2)" for code 2 with an empty message, as the
		 * broker sends on disconnect, or "<version_error> (2, Error connecting to ZDA service)"
		 * when a message is given.
		 */
		@Override
		public void onError(int errorCode, String message) {
			StringBuilder msg = new StringBuilder();
			msg.append(getResources().getString(R.string.version_error));
			msg.append(" ");
			msg.append("(");
			msg.append(errorCode);
			if(message != null && message.length() > 0){		
				msg.append(", ");
				msg.append(message);
			}
			msg.append(")");
			mHandler.sendMessage(mHandler.obtainMessage(UPDATE_SERVICE_VERSION, msg.toString()));
		}
		@Override
		public void onLocationShotResponse(GeoLocation location) {
			//Intentionally left empty
		}
		@Override
		public void onLocationUpdate(GeoLocation location) {
			//Intentionally left empty
		}
		@Override
		public void onMessageNotify(int count) {
			//Intentionally left empty
		}
		@Override
		public void onVersionResponse(String version) {
			StringBuilder msg = new StringBuilder();
			msg.append(getResources().getString(R.string.version_response));
			msg.append(" ");
			msg.append(version);
			mHandler.sendMessage(mHandler.obtainMessage(UPDATE_SERVICE_VERSION, msg.toString()));
		}
		@Override
		public void onAuthenticationComplete(String usertoken) throws android.os.RemoteException {
			//Intentionally left empty
		}
		@Override
		public void onXmlResponse(int messageId, String xml) throws android.os.RemoteException {
			//Intentionally left empty
		}
	}
	
	/**
	 * Created while the activity is constructed, so it belongs to the main looper and runs
	 * handleMessage there.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case(UPDATE_SERVICE_VERSION):
				// msg.obj is always the String built by one of the three senders above.
				serviceVersion.setText((String)msg.obj);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
}
