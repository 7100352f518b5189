package com.garsazo.zda.agent;

import static org.junit.Assert.*;

import com.garsazo.zda.agent.server.GetConfigurationTask;
import com.garsazo.zda.client.api.ZDAEventService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Job 4: the configuration from the server, applied to the agent and its schedules.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest
{
	static final String PERIODS = "<configuration><settings><setting name=\"POLLING_PERIOD\" value=\"600\"/>"
			+ "<setting name=\"LOCATION_UPDATE_PERIOD\" value=\"120\"/><setting name=\"SCAN_TRIGGERS_PERIOD\" value=\"30\"/>"
			+ "<setting name=\"MESSAGE_POLL_PERIOD\" value=\"90\"/></settings></configuration>";

	AgentHarness h = new AgentHarness();

	@After
	public void tearDown() { h.stop(); }

	@Test
	public void appliesTheServersConfiguration() throws Exception
	{
		h.startRegistered();
		assertTrue(h.fireAlarm("ACTION_GET_CONFIG"));
		// As stored, so it holds after a restart
		Configuration config = new Configuration();
		h.waitFor("configuration", 10000, () ->
		{
			config.load();
			return "2".equals(config.getSetting("HTTP_TRIES"));
		});
		assertEquals("4", config.getSetting("DEBUG_LOG_LEVEL"));
		assertEquals("register@zos.example", config.getAutoRegConfig().getEmail());
		assertTrue(Arrays.asList("+15550100", "+15550101").contains(config.getAutoRegConfig().getPhoneNumberForCountry(311, null)));
		assertEquals("+15550199", config.getAutoRegConfig().getPhoneNumberForCountry(234, null));
		assertEquals(Arrays.asList("02:00:5e"), config.getWifiBlacklist());
		assertTrue(config.getTriggers().toString().contains("PowerTrigger: OnCharge=true, Min=15, Max=-1"));
		assertTrue(config.getTriggers().toString().contains("CellTower"));
	}

	@Test
	public void privilegedConfigPropertyReschedulesWhatChanged() throws Exception
	{
		ZDAEventService service = ZDAEventService.Stub.asInterface(h.startRegistered().onBind(null));
		AgentHarness.RecordingListener client = new AgentHarness.RecordingListener();
		String token = client.login(service, "<PRIVILEGED_USERNAME>", "<PRIVILEGED_PASSWORD>");
		service.setProperty(token, "config", PERIODS, client);
		assertEquals("complete 3 config=" + PERIODS, client.next(1000));
		assertEquals(600000, h.alarm("ACTION_GET_CONFIG").interval);
		assertEquals(120000, h.alarm("ACTION_LOCATION_UPDATE").interval);
		assertEquals(30000, h.alarm("ACTION_SCAN_TRIGGERS").interval);
		assertEquals(90000, h.alarm("ACTION_CHECK_MESSAGE_COUNTS").interval);

		service.setProperty(token, "config", "<configuration><settings>", client);
		assertEquals("error 13 The requested property could not be found.", client.next(1000));
	}

	@Test
	public void unreadableConfigurationChangesNothing() throws Exception
	{
		h.startRegistered();
		Configuration config = Agent.sharedInstance().getConfiguration();
		assertFalse(GetConfigurationTask.parseConfigurationXML(PERIODS.substring(0, PERIODS.length() - 16)));
		assertFalse(GetConfigurationTask.parseConfigurationXML("<response status=\"error\"><settings>"
				+ "<setting name=\"POLLING_PERIOD\" value=\"600\"/></settings></response>"));
		assertEquals("3600", config.getSetting("POLLING_PERIOD"));
		assertEquals(3600000, h.alarm("ACTION_GET_CONFIG").interval);
		config = new Configuration();
		config.load();
		assertEquals("3600", config.getSetting("POLLING_PERIOD"));
	}

	@Test
	public void answerSayingNotRegisteredRegistersAgain() throws Exception
	{
		h.startServer();
		h.setSetting("REGISTERED", "true");
		h.startService();
		assertTrue(h.fireAlarm("ACTION_GET_CONFIG"));
		h.waitFor("registration SMS", 10000, () -> h.lastSms() != null);
		assertFalse(Agent.sharedInstance().getConfiguration().getBooleanSetting("REGISTERED"));
		assertTrue(h.lastSms().getText().startsWith("<ZAM:> REG,AN," + Agent.sharedInstance().getGUID().getGUID()));
	}
}
