package com.garsazo.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.SmsManager;

import com.garsazo.common.util.CacheManager;
import com.garsazo.platform.database.Database;
import com.garsazo.platform.transport.CommsListener;
import com.garsazo.platform.transport.Email;
import com.garsazo.platform.transport.HTTPClientImpl;
import com.garsazo.platform.transport.SMS;
import com.garsazo.zda.agent.AgentHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import zos.ZosStub;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest
{
	AgentHarness h = new AgentHarness();
	List<String> results = new ArrayList<String>();

	CommsListener listener = new CommsListener()
	{
		public void messageSent(boolean success) { results.add("sent " + success); }
		public void pushMessageReceived(String body) { results.add("push " + body); }
		public boolean SMSMessageReceived(String from, String body)
		{
			results.add("sms " + from + " " + body);
			return false;
		}
	};

	@Test
	public void smsSentResultsAndIncomingMessages() throws Exception
	{
		SMS sms = new SMS();
		for (boolean delivered : new boolean[] { true, false })
		{
			sms.sendMessage("+15550100", "hello " + delivered, listener);
			ShadowSmsManager.TextSmsParams sent = h.lastSms();
			assertEquals("+15550100", sent.getDestinationAddress());
			assertEquals("hello " + delivered, sent.getText());
			sent.getSentIntent().send(h.app, delivered ? Activity.RESULT_OK : SmsManager.RESULT_ERROR_NO_SERVICE, null);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(List.of("sent true", "sent false"), results);

		results.clear();
		sms.startListening(listener);
		h.receiveSms("<ZAM:> CFG");
		h.receivePdus(new Object[] { new byte[] { 0, 0x04, 0x0B } });
		assertEquals(List.of("sms +15550123 <ZAM:> CFG"), results);
		sms.stopListening();
		h.receiveSms("late");
		assertEquals(1, results.size());
	}

	@Test
	public void cacheEncryptsItemsAndKeepsItsLimit() throws Exception
	{
		CacheManager cache = new CacheManager("testCache");
		cache.initialize(true);
		byte[] report = "<fix lat=\"51.5\"/>".getBytes(StandardCharsets.UTF_8);
		int id = cache.addItem(report);
		assertArrayEquals(report, cache.getItem(id));
		Database db = new Database("testCache");
		assertTrue(db.open(false));
		String stored = new String(db.get(id), StandardCharsets.ISO_8859_1);
		db.close();
		assertFalse(stored.contains("lat="));

		// Over the limit, the oldest goes
		cache.addItem("second".getBytes(StandardCharsets.UTF_8));
		cache.setMaxItems(1);
		byte[][] items = new byte[5][];
		assertEquals(1, cache.getItems(new int[5], items, false));
		assertEquals("second", new String(items[0], StandardCharsets.UTF_8));
	}

	@Test
	public void httpPostTriesUntilAnswered() throws Exception
	{
		ZosStub server = new ZosStub(0, new File("stubs/zos/configuration.xml"), new File("stubs/zos/users.txt"));
		server.start();
		String answer = new HTTPClientImpl().post(server.getUrl(),
				"<?xml version=\"1.0\"?><?zam guid=\"g\"?><request><action>debug</action></request>", true, 1);
		server.stop();
		assertTrue(answer, answer.contains("<response status=\"ok\">"));

		// A server that only fails
		AtomicInteger attempts = new AtomicInteger();
		HttpServer failing = HttpServer.create(new InetSocketAddress(0), 0);
		failing.createContext("/", exchange ->
		{
			attempts.incrementAndGet();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		assertNull(new HTTPClientImpl().post("http://localhost:" + failing.getAddress().getPort() + "/", "x", true, 3));
		failing.stop(0);
		assertEquals(3, attempts.get());

		// Nothing listening
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		assertNull(new HTTPClientImpl().post("http://localhost:" + port + "/", "x", true, 2));
	}

	@Test
	public void emailWithoutMailAppFails()
	{
		new Email().sendMessage("register@zos.example", "payload", listener);
		assertEquals(List.of("sent false"), results);
	}
}
