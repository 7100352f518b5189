/*
 * Robolectric tests of how ZdaService starts and stops the agent. A boot broadcast starts the
 * service only once ZDA_ACTIVE is true in the ZDASettings preferences, and a start from boot holds
 * back the clients for 10 s. A normal start marks the agent active, moves the location setting out
 * of the preferences into Properties, registers for battery broadcasts and asks for the
 * configuration; destroy undoes each of these. Two further cases check that the wake lock is
 * released when destroy cuts a request short, and that denied SMS permissions leave the agent
 * without clients while its binder reports them as an error.
 */
package com.garsazo.zda.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;

import com.garsazo.platform.util.PlatUtilsImpl;
import com.garsazo.zda.client.api.ZDAEventService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest
{
	AgentHarness h = new AgentHarness();
	/**
	 * These are the preferences the service itself writes: the tests later read ZDA_ACTIVE and
	 * LOCATION_SERVICES_ENABLED back from them.
	 */
	SharedPreferences prefs = h.app.getSharedPreferences("ZDASettings", Context.MODE_PRIVATE);

	/**
	 * JUnit runs this after every test, failed ones included, so nothing started in one test
	 * carries over to the next.
	 */
	@After
	public void tearDown() { h.stop(); }

	@Test
	public void bootStartsActiveAgentAfterDelay() throws Exception
	{
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		h.app.sendBroadcast(boot);
		// Idling the main looper runs the boot receiver before the assertion; without ZDA_ACTIVE
		// nothing is started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(h.app).getNextStartedService());

		// commit() writes synchronously, so the flag is in place before the second broadcast is
		// handled.
		prefs.edit().putBoolean("ZDA_ACTIVE", true).commit();
		h.app.sendBroadcast(boot);
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(h.app).getNextStartedService();
		assertEquals(new ComponentName(h.app, ZdaService.class), start.getComponent());
		// This boot extra is what the 10 s wait below depends on.
		assertTrue(start.getBooleanExtra("boot", false));

		// Started from boot, the agent waits 10 s for the phone
		h.startServer();
		h.service = Robolectric.buildService(ZdaService.class, start).create().startCommand(0, 0);
		// 9900 ms and then 100 ms pin the start to exactly the 10 s mark: clients are still null
		// at 9.9 s and present at 10.0 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
		assertNull(Agent.sharedInstance().getClients());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNotNull(Agent.sharedInstance().getClients());
	}

	@Test
	public void startBringsUpAgentAndDestroyShutsItDown() throws Exception
	{
		// Set to false beforehand so the migration can be seen: after start the key is gone from
		// the preferences and locationEnabled holds "false".
		prefs.edit().putBoolean("LOCATION_SERVICES_ENABLED", false).commit();
		h.startServer();
		h.startService();

		assertTrue(prefs.getBoolean("ZDA_ACTIVE", false));
		assertFalse(prefs.contains("LOCATION_SERVICES_ENABLED"));
		Properties props = new Properties();
		props.load();
		assertEquals("false", props.getProperty("locationEnabled", false));
		assertTrue(shadowOf(h.app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
		assertNotNull(Agent.sharedInstance().getGUID().getGUID());
		// Unregistered: the configuration is asked for at once
		h.waitFor("getConfiguration", 10000, () -> h.server.getRequestCount("getConfiguration") > 0);
		// The message-count alarm is set while the service runs, and firing it once gives exactly
		// one messageCounts request; after destroy, firing it fails.
		assertTrue(h.fireAlarm("ACTION_CHECK_MESSAGE_COUNTS"));
		h.waitFor("messageCounts", 10000, () -> h.server.getRequestCount("messageCounts") == 1);

		h.service.destroy();
		h.service = null;
		assertNull(Agent.sharedInstance().getClients());
		assertNull(Agent.sharedInstance().getZosServer());
		assertFalse(h.fireAlarm("ACTION_CHECK_MESSAGE_COUNTS"));
		assertFalse(shadowOf(h.app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
	}

	@Test
	public void destroyDuringARequestReleasesItsWakeLock() throws Exception
	{
		// PlatUtilsImpl.wakeLock is static, so it is cleared here: any lock found at the end was
		// then acquired during this test.
		Field wakeLock = PlatUtilsImpl.class.getDeclaredField("wakeLock");
		wakeLock.setAccessible(true);
		wakeLock.set(null, null);
		// Port 0 picks a free port on loopback; the socket accepts the agent's connection but
		// never answers, so its request stays open.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// Unregistered: the configuration is asked for at once, of a server that never answers
			h.setSetting("SERVER_URL", "http://localhost:" + silent.getLocalPort() + "/zos");
			h.startService();
			// Bounds accept() so the test fails instead of hanging if the agent never connects.
			silent.setSoTimeout(10000);
			Socket held = silent.accept();
			h.service.destroy();
			h.service = null;
			// Closing both sockets lets the open request end with an error, which is when the lock
			// can be released.
			silent.close();
			held.close();
		}
		h.waitFor("wake lock released", 10000, () -> !((PowerManager.WakeLock)wakeLock.get(null)).isHeld());
	}

	@Test
	public void missingPermissionsAreReportedToClients() throws Exception
	{
		// Both SMS permissions are denied before the start, so the agent comes up without clients.
		shadowOf(h.app).denyPermissions("android.permission.SEND_SMS", "android.permission.READ_SMS");
		h.startService();
		assertNull(Agent.sharedInstance().getClients());

		AgentHarness.RecordingListener l = new AgentHarness.RecordingListener();
		// The binder is still returned although there are no clients; calls through it answer with
		// the permission error.
		ZDAEventService binder = ZDAEventService.Stub.asInterface(h.service.get().onBind(null));
		String missing = "error 0 The following permissions are missing - android.permission.SEND_SMS, "
				+ "android.permission.READ_SMS";
		binder.getProperty("token", "guid", l);
		assertEquals(missing, l.next(1000));
		// sendXml both returns -1 and passes the same error text to the listener.
		assertEquals(-1, binder.sendXml("token", "<a/>", l));
		assertEquals(missing, l.next(1000));
	}
}
