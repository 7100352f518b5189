package com.garsazo.zda.agent;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest
{
	AgentHarness h = new AgentHarness();

	@After
	public void tearDown() { h.stop(); }

	@Test
	public void registers() throws Exception
	{
		h.startServer();
		h.startService();
		h.waitFor("registration SMS", 10000, () -> h.lastSms() != null);
		System.out.println("SMS to " + h.lastSms().getDestinationAddress() + ": " + h.lastSms().getText());
		h.radioSendsLastSms(true);
		assertTrue(h.fireAlarm("ACTION_GET_CONFIG_ONE_SHOT"));
		h.waitFor("registered", 10000, () -> Agent.sharedInstance().getConfiguration().getBooleanSetting("REGISTERED"));
	}
}
