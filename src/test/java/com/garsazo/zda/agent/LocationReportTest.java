package com.garsazo.zda.agent;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import zos.ZosStub;

@RunWith(RobolectricTestRunner.class)
public class LocationReportTest
{
	AgentHarness h = new AgentHarness();

	@After
	public void tearDown() { h.stop(); }

	private List<String> reports()
	{
		return h.server.getRecords(Agent.sharedInstance().getGUID().getGUID(), "location");
	}

	private int cachedReports()
	{
		return Agent.sharedInstance().getLocationCache().getItems(new int[10], new byte[10][], false);
	}

	private boolean flushSet()
	{
		return h.alarm("ACTION_FLUSH_LOCATION_CACHE_ONE_SHOT") != null;
	}

	@Test
	public void scheduledUpdateReportsFixWifiAndBattery() throws Exception
	{
		h.startServer();
		h.setSetting("REGISTERED", "true");
		h.startService();
		h.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));

		assertTrue(h.fireAlarm("ACTION_LOCATION_UPDATE"));
		// The shot scans WiFi itself: no WiFi trigger is configured
		h.wifiScanFinds("a0:b1:c2:d3:e4:f5");
		h.fixWhenListening(51.5, -0.125, 20);
		h.waitFor("location report", 10000, () -> reports().size() == 1);
		String report = reports().get(0);
		assertTrue(report, report.contains("<reason>1</reason>"));
		assertTrue(report, report.contains("<fix lat=\"51.5\" lon=\"-0.125\" accuracy=\"20.0\""));
		assertTrue(report, report.contains("<wifi mac=\"a0:b1:c2:d3:e4:f5\""));
		assertTrue(report, report.contains("<battery level=\"42\" onCharge=\"false\"/>"));
	}

	@Test
	public void reportGoesBySmsWithoutHttp() throws Exception
	{
		h.startRegistered();
		// The configuration brings the number the report goes to
		assertTrue(h.fireAlarm("ACTION_GET_CONFIG"));
		Configuration config = Agent.sharedInstance().getConfiguration();
		h.waitFor("configuration", 10000, () -> "2".equals(config.getSetting("HTTP_TRIES")));
		config.setSetting("USE_HTTP", "false");
		config.setSetting("LOCATION_SMS_FALLBACK", "1");

		assertTrue(h.fireAlarm("ACTION_LOCATION_UPDATE"));
		h.fixWhenListening(51.5, -0.125, 20);
		h.waitFor("location SMS", 10000, () -> h.lastSms() != null);
		h.radioSendsLastSms(true);
		assertEquals(Arrays.asList("<ZAM:> LOC," + Agent.sharedInstance().getGUID().getGUID() + ",51.5,-0.125,20.0,1"), reports());
	}

	@Test
	public void noUpdateOutsideSchedule() throws Exception
	{
		String otherDays = "";
		for (int day = 1; day <= 7; day++)
			if (day != Calendar.getInstance().get(Calendar.DAY_OF_WEEK))
				otherDays += day;
		h.setSetting("REGISTERED", "true");
		h.setSetting("SCHEDULE_DAYS", otherDays);
		h.startService();
		assertTrue(h.fireAlarm("ACTION_LOCATION_UPDATE"));
		assertFalse(AgentHarness.shotRunning());
	}

	@Test
	public void unpostedReportIsCachedUntilFlushed() throws Exception
	{
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		h.setSetting("SERVER_URL", "http://localhost:" + port + "/zos");
		h.setSetting("REGISTERED", "true");
		h.startService();
		assertTrue(h.fireAlarm("ACTION_LOCATION_UPDATE"));
		h.fixWhenListening(48.85, 2.35, 30);
		h.waitFor("flush alarm", 15000, this::flushSet);
		assertEquals(1, cachedReports());

		// A restart keeps the report and sets the flush again
		h.service.destroy();
		assertFalse(flushSet());
		h.startService();
		assertTrue(flushSet());

		// The server is still down: the report stays and the flush is set again
		assertTrue(h.fireAlarm("ACTION_FLUSH_LOCATION_CACHE_ONE_SHOT"));
		h.waitFor("flush alarm again", 10000, this::flushSet);
		assertEquals(1, cachedReports());

		h.server = new ZosStub(port, new File("stubs/zos/configuration.xml"), new File("stubs/zos/users.txt"));
		h.server.start();
		assertTrue(h.fireAlarm("ACTION_FLUSH_LOCATION_CACHE_ONE_SHOT"));
		h.waitFor("cached report posted", 10000, () -> reports().size() == 1);
		assertTrue(reports().get(0).contains("<fix lat=\"48.85\" lon=\"2.35\""));
		h.waitFor("cache emptied", 10000, () -> cachedReports() == 0);
	}
}
