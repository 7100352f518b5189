package com.garsazo.zda.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.android.internal.telephony.GsmAlphabet;
import com.garsazo.common.WiFiScanner;
import com.garsazo.platform.AndroidClassFactory;
import com.garsazo.platform.Platform;
import com.garsazo.platform.util.AndroidUtils;
import com.garsazo.zda.agent.location.LocationShot;
import com.garsazo.zda.client.api.GeoLocation;
import com.garsazo.zda.client.api.ZDAEventListener;
import com.garsazo.zda.client.api.ZDAEventService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import zos.ZosStub;

/**
 * Does the host's part for tests and the example: installs the app with its permissions, starts
 * the ZOS stand-in, starts and binds ZdaService, and plays the radio and the clock.
 */
public class AgentHarness
{
	public static final String[] PERMISSIONS = { "android.permission.INTERNET",
		"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION",
		"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_WIFI_STATE",
		"android.permission.CHANGE_WIFI_STATE", "android.permission.RECEIVE_BOOT_COMPLETED",
		"android.permission.WRITE_SMS", "android.permission.SEND_SMS", "android.permission.WAKE_LOCK",
		"android.permission.READ_SMS", "android.permission.RECEIVE_SMS" };

	public final Application app = RuntimeEnvironment.getApplication();
	public ZosStub server;
	public ServiceController<ZdaService> service;

	public AgentHarness()
	{
		if (Platform.getFactory() == null)
			Platform.setFactory(new AndroidClassFactory());
		AndroidUtils.setApplicationContext(app);
		shadowOf(app).grantPermissions(PERMISSIONS);
		// SmsManager's shadow outlives a test
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/**
	 * Starts the stand-in server and points SERVER_URL at it.
	 */
	public ZosStub startServer() throws Exception
	{
		server = new ZosStub(0, new File("stubs/zos/configuration.xml"), new File("stubs/zos/users.txt"));
		server.start();
		setSetting("SERVER_URL", server.getUrl());
		return server;
	}

	/**
	 * Changes a stored setting, as a configuration from the server would, before the agent starts.
	 */
	public void setSetting(String name, String value)
	{
		Configuration config = new Configuration();
		config.load();
		config.setSetting(name, value);
		config.save();
	}

	/**
	 * Starts the server and an agent that is registered: the server has had its registration SMS.
	 */
	public ZdaService startRegistered() throws Exception
	{
		startServer();
		GUID guid = new GUID();
		guid.load();
		smsToServer("<ZAM:> REG,AN," + guid.getGUID() + ",,");
		setSetting("REGISTERED", "true");
		return startService();
	}

	/**
	 * Creates and starts ZdaService and serves its binder to bindService.
	 */
	public ZdaService startService()
	{
		service = Robolectric.buildService(ZdaService.class).create().startCommand(0, 0);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZdaService.class),
				service.get().onBind(new Intent(app, ZdaService.class)));
		return service.get();
	}

	public void stop()
	{
		if (service != null)
			service.destroy();
		if (server != null)
			server.stop();
	}

	/**
	 * Runs the main looper until the condition holds; fails after timeoutMs.
	 */
	public void waitFor(String what, long timeoutMs, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	/**
	 * Fires the pending alarm whose action ends with the given name, as AlarmManager would.
	 * @return False if no such alarm is set
	 */
	public boolean fireAlarm(String action)
	{
		ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
		if (alarm == null)
			return false;
		shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	/**
	 * The pending alarm whose action ends with the given name, or null.
	 */
	public ShadowAlarmManager.ScheduledAlarm alarm(String action)
	{
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(action))
				return alarm;
		return null;
	}

	/**
	 * The last SMS the phone sent, or null.
	 */
	public ShadowSmsManager.TextSmsParams lastSms()
	{
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/**
	 * Plays the radio: reports the send result of the last SMS and, when it went out, hands it to
	 * the server's SMS gateway.
	 */
	public void radioSendsLastSms(boolean delivered) throws Exception
	{
		ShadowSmsManager.TextSmsParams sms = lastSms();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		if (delivered && server != null)
			smsToServer(sms.getText());
		sms.getSentIntent().send(app, delivered ? Activity.RESULT_OK : SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Plays the phone network: hands an SMS from the phone to the server's SMS gateway.
	 */
	public void smsToServer(String text) throws Exception
	{
		post(server.getUrl().replace("/zos", "/sms"), "from=" + URLEncoder.encode("+15550123", "UTF-8")
				+ "&text=" + URLEncoder.encode(text, "UTF-8"));
	}

	/**
	 * Plays the location providers: delivers a fix, taken now, to their listeners.
	 */
	public void simulateFix(double lat, double lng, float accuracy)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Plays the WiFi radio: each scan from now on finds these access points. Waits until the
	 * running scanner has published a list of just these.
	 */
	public void wifiScanFinds(String... macs) throws Exception
	{
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String mac : macs)
			results.add(ShadowScanResult.newInstance("net " + mac, mac, "[WPA2-PSK-CCMP][ESS]", -60, 2437));
		shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
		waitFor("WiFi scan", 10000, () ->
		{
			List<ScanResult> list = WiFiScanner.getInstance().getWifiList();
			if (list == null || list.size() != macs.length)
				return false;
			for (ScanResult result : list)
				if (!Arrays.asList(macs).contains(result.BSSID))
					return false;
			return true;
		});
	}

	/**
	 * Plays the push service: broadcasts with the application's package name as category, to the
	 * receivers whose filter matches all of it, categories included, as Android does.
	 */
	public void pushServiceBroadcast(Intent intent)
	{
		intent.addCategory(app.getPackageName());
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
			if (receiver.getIntentFilter().match(app.getContentResolver(), intent, false, "push") >= 0)
				receiver.getBroadcastReceiver().onReceive(app, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * True while something listens to GPS locations.
	 */
	public boolean gpsListening()
	{
		LocationManager manager = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
		return !shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
	}

	/**
	 * Waits until a location shot listens to GPS, then delivers a fix to it.
	 */
	public void fixWhenListening(double lat, double lng, float accuracy) throws Exception
	{
		waitFor("GPS listener", 10000, this::gpsListening);
		simulateFix(lat, lng, accuracy);
	}

	/**
	 * True while a location shot is running.
	 */
	public static boolean shotRunning()
	{
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof LocationShot)
				return true;
		return false;
	}

	/**
	 * Delivers an SMS as the phone does: an ordered SMS_RECEIVED broadcast of GSM DELIVER PDUs from
	 * +15550123, one for each part of a long message.
	 */
	public void receiveSms(String... parts) throws Exception
	{
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			boolean multipart = parts.length > 1;
			byte[] head = { 0, (byte)(multipart ? 0x44 : 4), 8, (byte)0x91, 0x51, 0x55, 0x10, 0x32, 0, 0, 0x52, 0x10, 0x10, 0, 0, 0, 0 };
			byte[] body = GsmAlphabet.stringToGsm7BitPackedWithHeader(parts[i],
					multipart ? new byte[] { 0, 3, 7, (byte)parts.length, (byte)(i + 1) } : null);
			pdus[i] = Arrays.copyOf(head, head.length + body.length);
			System.arraycopy(body, 0, pdus[i], head.length, body.length);
		}
		receivePdus(pdus);
	}

	public void receivePdus(Object[] pdus)
	{
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		sms.putExtra("pdus", pdus);
		sms.putExtra("format", "3gpp");
		app.sendOrderedBroadcast(sms, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void post(String url, String body) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = conn.getOutputStream();
		os.write(body.getBytes("UTF-8"));
		os.close();
		conn.getResponseCode();
		conn.disconnect();
	}

	/**
	 * A client listener that records each callback as a line of text.
	 */
	public static class RecordingListener extends ZDAEventListener.Stub
	{
		public final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

		/**
		 * Waits for the next callback, running the main looper meanwhile.
		 */
		public String next(long timeoutMs) throws Exception
		{
			long end = System.currentTimeMillis() + timeoutMs;
			String event;
			while ((event = events.poll(20, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < end)
				shadowOf(Looper.getMainLooper()).idle();
			return event;
		}

		/**
		 * Authenticates the user through the service and returns the token.
		 */
		public String login(ZDAEventService service, String user, String password) throws Exception
		{
			service.authenticateUser(user, password, this);
			String event = next(15000);
			if (event == null || !event.startsWith("token "))
				throw new AssertionError("No token: " + event);
			return event.substring(6);
		}

		public void onComplete(int actionCode, String message) { events.add("complete " + actionCode + " " + message); }
		public void onError(int errorCode, String message) { events.add("error " + errorCode + " " + message); }
		public void onLocationShotResponse(GeoLocation location) { events.add("shot " + location); }
		public void onLocationUpdate(GeoLocation location) { events.add("location " + location); }
		public void onMessageNotify(int count) { events.add("messages " + count); }
		public void onVersionResponse(String version) { events.add("version " + version); }
		public void onAuthenticationComplete(String usertoken) { events.add("token " + usertoken); }
		public void onXmlResponse(int messageId, String xml) { events.add("xml " + messageId + " " + xml); }
	}
}
