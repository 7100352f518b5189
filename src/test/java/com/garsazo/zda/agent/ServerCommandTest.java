package com.garsazo.zda.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;

import com.garsazo.platform.device.DeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Jobs 8 to 11: message counts, push registration and the server's commands by SMS and push.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandTest
{
	AgentHarness h = new AgentHarness();

	@After
	public void tearDown() { h.stop(); }

	@Test
	public void smsCommandsReachTheAgent() throws Exception
	{
		h.startRegistered();
		String guid = Agent.sharedInstance().getGUID().getGUID();
		List<String> inbox = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		filter.setPriority(-1);
		h.app.registerReceiver(new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				inbox.add(Telephony.Sms.Intents.getMessagesFromIntent(intent)[0].getMessageBody());
			}
		}, filter);

		h.receiveSms("CFG");
		h.receiveSms("<ZAM:> CFG");
		h.waitFor("configuration request", 10000, () -> h.server.getRequestCount("getConfiguration") == 1);
		// Only the server's message is kept out of the inbox
		assertEquals(Arrays.asList("CFG"), inbox);

		h.receiveSms("<ZAM:> DEV");
		h.waitFor("device info", 10000, () -> h.server.getRecords(guid, "deviceInfo").size() == 1);
		assertTrue(h.server.getRecords(guid, "deviceInfo").get(0).contains("<platform>AN</platform>"));

		// Not while the user has turned location off
		Properties props = Agent.sharedInstance().getClients().getProperties();
		props.setProperty(Properties.PROPERTY_LOCATION_ENABLED, "false", false);
		h.receiveSms("<ZAM:> LOC");
		assertFalse(AgentHarness.shotRunning());
		props.setProperty(Properties.PROPERTY_LOCATION_ENABLED, "true", false);
		h.receiveSms("<ZAM:> LOC");
		// The shot starts listening on its own thread: fixes keep coming, as from a GPS
		h.waitFor("location report", 10000, () ->
		{
			h.simulateFix(51.5, -0.12, 10);
			return h.server.getRecords(guid, "location").size() == 1;
		});
		assertTrue(h.server.getRecords(guid, "location").get(0).contains("<reason>2</reason>"));
		assertEquals(1, h.server.getRequestCount("getConfiguration"));
	}

	@Test
	public void urlAndPinCommands() throws Exception
	{
		h.startRegistered();
		String guid = Agent.sharedInstance().getGUID().getGUID();
		// The seed and the GUID give the hash; the URL is the rest of the text
		h.receiveSms("<ZAM:> URL,s1,http://zos.example/a?b=1");
		Intent view = shadowOf(h.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://zos.example/a?b=1&hash=" + sha1("s1" + guid), view.getDataString());
		h.receiveSms("<ZAM:> URL,,http://zos.example/a,b");
		assertEquals("http://zos.example/a,b", shadowOf(h.app).getNextStartedActivity().getDataString());

		String hash = sha1("<PIN_SALT>550123" + guid);
		long pin = (Long.parseLong(hash.substring(32), 16) & 0x7FFFFFFF) % 10000;
		Properties props = Agent.sharedInstance().getClients().getProperties();
		h.receiveSms("<ZAM:> PIN,+15550123," + (pin + 1) % 10000);
		assertNull(props.getProperty("phoneNumber", true));
		h.receiveSms("<ZAM:> PIN,+15550123," + pin);
		assertEquals("+15550123", props.getProperty("phoneNumber", true));
	}

	@Test
	public void messageCountCommandsAreBroadcast() throws Exception
	{
		h.startRegistered();
		h.receiveSms("<ZAM:> MSG,bob,3");
		// Too long for one SMS, so it comes in two parts
		String guids = "";
		for (int i = 1; i <= 5; i++)
			guids += ",1c0e4a9f-3b7d-4e21-9a55-00000000000" + i;
		String msg = "<ZAM:> MSG,alice,5" + guids;
		h.receiveSms(msg.substring(0, 153), msg.substring(153));

		List<String> notices = new ArrayList<String>();
		for (Intent intent : shadowOf(h.app).getBroadcastIntents())
			if (intent.getAction().equals("com.garsazo.zda.NEW_MESSAGES_AVAILABLE"))
				notices.add(intent.getStringExtra("client_id") + " " + intent.getIntExtra("message_count", -1)
						+ " " + intent.getStringExtra("guids"));
		assertEquals(Arrays.asList("bob 3 null", "alice 5 " + guids.substring(1)), notices);
	}

	@Test
	public void registersWithThePushServiceAndTakesItsCommands() throws Exception
	{
		h.startRegistered();
		String guid = Agent.sharedInstance().getGUID().getGUID();
		assertTrue(h.fireAlarm("ACTION_DEVICE_PUSH_REGISTRATION_ONE_SHOT"));
		h.waitFor("REGISTER intent", 10000, () -> startedService("com.google.android.c2dm.intent.REGISTER") != null);
		Intent register = startedService("com.google.android.c2dm.intent.REGISTER");
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals("zda@localhost", register.getStringExtra("sender"));
		assertNotNull(register.getParcelableExtra("app"));

		h.pushServiceBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "push-1"));
		assertEquals("push-1", DeviceInfo.getPushId());
		assertTrue(h.fireAlarm("ACTION_PUSH_REGISTRATION_ONE_SHOT"));
		h.waitFor("push id at the server", 10000, () -> "push-1".equals(h.server.getPushId(guid)));

		h.pushServiceBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "<ZAM:> DEV"));
		h.waitFor("device info", 10000, () -> h.server.getRecords(guid, "deviceInfo").size() == 1);
		assertTrue(h.server.getRecords(guid, "deviceInfo").get(0).contains("<pushId>push-1</pushId>"));
	}

	Intent startedService(String action)
	{
		List<Intent> started;
		try
		{
			started = shadowOf(h.app).getAllStartedServices();
		}
		catch (ConcurrentModificationException e)
		{
			// The agent's server thread started a service while the list was read
			return null;
		}
		for (int i = 0; i < started.size(); i++)
			if (action.equals(started.get(i).getAction()))
				return started.get(i);
		return null;
	}

	static String sha1(String text) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		return String.format("%040x", new BigInteger(1, digest));
	}
}
