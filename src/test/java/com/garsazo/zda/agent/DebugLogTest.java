package com.garsazo.zda.agent;

import static org.junit.Assert.*;

import com.garsazo.zda.client.api.ZDAEventService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest
{
	AgentHarness h = new AgentHarness();
	AgentHarness.RecordingListener client = new AgentHarness.RecordingListener();
	ZDAEventService service;
	String token;

	@After
	public void tearDown() { h.stop(); }

	private String set(String name, String value) throws Exception
	{
		service.setProperty(token, name, value, client);
		return client.next(5000);
	}

	private String logGet() throws Exception
	{
		service.getProperty(token, "logGet", client);
		String answer = client.next(10000);
		assertTrue(answer, answer.startsWith("complete 2 logGet="));
		return answer;
	}

	@Test
	public void privilegedUserReadsWritesAndSendsLog() throws Exception
	{
		h.startServer();
		h.setSetting("REGISTERED", "true");
		h.startService();
		service = ZDAEventService.Stub.asInterface(h.service.get().onBind(null));
		token = client.login(service, "<PRIVILEGED_USERNAME>", "<PRIVILEGED_PASSWORD>");

		assertEquals("complete 3 logLevel=4", set("logLevel", "4"));
		assertEquals("complete 3 logWrite=a line", set("logWrite", "a line"));
		assertTrue(logGet().contains("\nD/ZDA: a line\n"));
		// The default DEBUG_LOG_SIZE keeps a long entry whole
		String longEntry = "x".repeat(70000);
		set("logWrite", longEntry);
		assertTrue(logGet().contains("\nD/ZDA: " + longEntry + "\n"));

		assertEquals("complete 3 logSend=1", set("logSend", "1"));
		h.waitFor("log stored", 10000, () -> !h.server.getRecords(Agent.sharedInstance().getGUID().getGUID(), "debug").isEmpty());
		String sent = h.server.getRecords(Agent.sharedInstance().getGUID().getGUID(), "debug").get(0);
		assertTrue(sent, sent.contains("<debug><![CDATA[\n") && sent.contains("\nD/ZDA: a line\n"));

		// Warnings and worse only
		assertEquals("complete 3 logLevel=2", set("logLevel", "2"));
		assertFalse(logGet().contains("a line"));

		// DEBUG_LOG_SIZE keeps the newest lines
		set("logLevel", "4");
		set("config", "<configuration><settings><setting name=\"DEBUG_LOG_SIZE\" value=\"20\"/></settings></configuration>");
		set("logWrite", "last");
		assertEquals("complete 2 logGet=D/ZDA: last\n", logGet());
	}
}
