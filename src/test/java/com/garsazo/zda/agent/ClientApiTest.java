package com.garsazo.zda.agent;

import static org.junit.Assert.*;

import android.os.PowerManager;

import com.garsazo.platform.util.PlatUtilsImpl;
import com.garsazo.zda.client.api.ZDAClassFactory;
import com.garsazo.zda.client.api.ZDAEventService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The client API as a client app uses it: through the broker bound to ZdaService. The broker keeps
 * its first binding for the whole class; its first call waits 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientApiTest
{
	static final long T = 15000;
	AgentHarness h = new AgentHarness();
	AgentHarness.RecordingListener l = new AgentHarness.RecordingListener();
	ZDAEventService broker;

	@After
	public void tearDown() { h.stop(); }

	private void start(boolean registered) throws Exception
	{
		h.startServer();
		h.setSetting("REGISTERED", String.valueOf(registered));
		h.startService();
		broker = ZDAClassFactory.getEventService(h.app);
	}

	private boolean scheduled(String action)
	{
		return h.alarm(action) != null;
	}

	@Test
	public void getVersion() throws Exception
	{
		start(true);
		broker.getVersion(l);
		assertEquals("version 1.2.21", l.next(T));
	}

	@Test
	public void authenticateUser() throws Exception
	{
		start(true);
		String token = l.login(broker, "alice", "secret");
		// A known pair gets its token back without the server
		assertEquals(token, l.login(broker, "alice", "secret"));
		assertEquals(1, h.server.getRequestCount("authenticate"));
		broker.authenticateUser("alice", "wrong", l);
		assertEquals("error 1 Invalid user name or password", l.next(T));
	}

	@Test
	public void authenticateNeedsRegistration() throws Exception
	{
		start(false);
		broker.authenticateUser("alice", "secret", l);
		assertEquals("error 10 ZDA has not yet registered with the server.", l.next(T));
		assertEquals(0, h.server.getRequestCount("authenticate"));
	}

	@Test
	public void properties() throws Exception
	{
		start(true);
		String token = l.login(broker, "alice", "secret");
		broker.getProperty(token, "guid", l);
		assertEquals("complete 2 guid=" + Agent.sharedInstance().getGUID().getGUID(), l.next(T));
		broker.setProperty(token, "locationEnabled", "false", l);
		assertEquals("complete 3 locationEnabled=false", l.next(T));
		broker.getProperty(token, "locationEnabled", l);
		assertEquals("complete 2 locationEnabled=false", l.next(T));
		// Privileged only
		broker.getProperty(token, "serverUrl", l);
		assertTrue(l.next(T).startsWith("error 13 "));
		broker.getProperty("bad", "guid", l);
		assertEquals("error 5 Security token not authenticated.", l.next(T));

		String privileged = l.login(broker, "<PRIVILEGED_USERNAME>", "<PRIVILEGED_PASSWORD>");
		broker.getProperty(privileged, "serverUrl", l);
		assertEquals("complete 2 serverUrl=" + h.server.getUrl(), l.next(T));
		broker.setProperty(privileged, "guid", "x", l);
		assertTrue(l.next(T).startsWith("error 13 "));
	}

	@Test
	public void toggleLocation() throws Exception
	{
		start(true);
		String token = l.login(broker, "alice", "secret");
		assertTrue(scheduled("ACTION_LOCATION_UPDATE") && scheduled("ACTION_SCAN_TRIGGERS"));

		broker.toggleLocation(token, false, l);
		assertEquals("complete 6 null", l.next(T));
		assertFalse(scheduled("ACTION_LOCATION_UPDATE") || scheduled("ACTION_SCAN_TRIGGERS"));
		broker.requestLocationShot(token, 50, 10, l);
		assertEquals("error 0 Location services are disabled.", l.next(T));

		broker.toggleLocation(token, true, l);
		assertEquals("complete 5 null", l.next(T));
		assertTrue(scheduled("ACTION_LOCATION_UPDATE") && scheduled("ACTION_SCAN_TRIGGERS"));

		broker.toggleLocation("bad", false, l);
		assertEquals("error 5 Security token not authenticated.", l.next(T));
		assertTrue(scheduled("ACTION_LOCATION_UPDATE"));
	}

	@Test
	public void requestLocationShot() throws Exception
	{
		start(true);
		String token = l.login(broker, "alice", "secret");
		broker.requestLocationShot(token, 50, 30, l);
		h.fixWhenListening(51.5, -0.1, 20);
		assertEquals("shot 51.5,-0.1", l.next(T));
		h.waitFor("shot stops listening", T, () -> !h.gpsListening());

		// A fix never accurate enough: timeout
		broker.requestLocationShot(token, 10, 1, l);
		h.fixWhenListening(51.5, -0.1, 20);
		assertEquals("error 4 Location shot timed out before reaching required accuracy.", l.next(T));
	}

	@Test
	public void locationUpdateListener() throws Exception
	{
		start(true);
		String token = l.login(broker, "alice", "secret");
		broker.addLocationUpdateListener(token, l);
		assertEquals("complete 1 ", l.next(T));
		assertTrue(h.fireAlarm("ACTION_LOCATION_UPDATE"));
		h.fixWhenListening(51.5, -0.1, 20);
		assertEquals("location 51.5,-0.1", l.next(T));

		broker.removeLocationUpdateListener(token, l);
		assertEquals("complete 0 ", l.next(T));
		broker.removeLocationUpdateListener(token, l);
		assertEquals("error 8 Can't find listener", l.next(T));
	}

	@Test
	public void messageCountListener() throws Exception
	{
		start(true);
		String token = l.login(broker, "alice", "secret");
		broker.addMessageCountUpdatesListener(token, l);
		assertEquals("complete 1 ", l.next(T));
		assertTrue(h.fireAlarm("ACTION_CHECK_MESSAGE_COUNTS"));
		assertEquals("messages 2", l.next(T));
		broker.removeMessageCountUpdateListener(token, l);
		assertEquals("complete 0 ", l.next(T));
		broker.removeMessageCountUpdateListener(token, l);
		assertEquals("error 8 Can't find listener", l.next(T));
	}

	@Test
	public void sendXml() throws Exception
	{
		start(true);
		String token = l.login(broker, "alice", "secret");
		int id = broker.sendXml(token, "<note>hello</note>", l);
		String event = l.next(T);
		assertTrue(event, event.startsWith("xml " + id + " ") && event.contains("user=\"alice\" root=\"note\">hello<"));
	}

	@Test
	public void cancelXmlRequest() throws Exception
	{
		// A wake lock of its own: a task of an earlier test may still hold the shared one
		Field wakeLock = PlatUtilsImpl.class.getDeclaredField("wakeLock");
		wakeLock.setAccessible(true);
		wakeLock.set(null, null);
		start(true);
		String token = l.login(broker, "alice", "secret");
		Configuration config = Agent.sharedInstance().getConfiguration();
		AgentHarness.RecordingListener blocker = new AgentHarness.RecordingListener();
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// A server that never answers keeps the ZosServer busy while the next request waits
			config.setSetting("SERVER_URL", "http://localhost:" + silent.getLocalPort() + "/zos");
			broker.sendXml(token, "<blocker/>", blocker);
			silent.setSoTimeout((int)T);
			Socket held = silent.accept();
			config.setSetting("SERVER_URL", h.server.getUrl());
			int id = broker.sendXml(token, "<cancelled/>", l);
			broker.cancelXmlRequest(token, id, l);
			assertEquals("complete 4 " + id, l.next(T));
			silent.close();
			held.close();
		}
		assertTrue(blocker.next(T).startsWith("error 2 "));
		int after = broker.sendXml(token, "<after/>", l);
		assertTrue(l.next(T).startsWith("xml " + after + " "));
		assertEquals(0, h.server.getRequestCount("cancelled"));
		// The cancelled request's hold went with it
		h.waitFor("wake lock released", T, () -> !((PowerManager.WakeLock)wakeLock.get(null)).isHeld());
	}
}
