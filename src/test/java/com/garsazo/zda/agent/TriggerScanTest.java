/*
 * Robolectric tests that a trigger scan sends a location report carrying the reason code of the
 * trigger that fired. Each test first gets the agent registered with the configuration's triggers.
 * It then fires ACTION_SCAN_TRIGGERS, changes one input (cell location, charging state or WiFi
 * finding), fires the scan again and supplies a GPS fix. The report is read back from the server's
 * records for the agent's GUID under the action "location". A scan with no change, or only a
 * blacklisted WiFi address, starts no location shot.
 */
package com.garsazo.zda.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TriggerScanTest
{
	AgentHarness h = new AgentHarness();

	@After
	public void tearDown() { h.stop(); }

	/**
	 * Read afresh on each call, so the waitFor conditions see records as they arrive.
	 */
	private List<String> reports()
	{
		return h.server.getRecords(Agent.sharedInstance().getGUID().getGUID(), "location");
	}

	/**
	 * Sticky, so the latest level and status are also given to receivers that register for
	 * ACTION_BATTERY_CHANGED later.
	 */
	private void battery(int level, int status)
	{
		h.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	/**
	 * The stand-in's configuration has a PowerTrigger (on charge, min 15), a CellTowerTrigger (LAC
	 * change) and a WiFiTrigger (MAC change); registering brings it in.
	 */
	@Test
	public void firingTriggerReportsItsReason() throws Exception
	{
		h.startServer();
		h.startService();
		// Discharging at 50 is the baseline, so that the later switch to charging counts as a
		// change.
		battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
		h.waitFor("registration SMS", 10000, () -> h.lastSms() != null);
		h.radioSendsLastSms(true);
		// The configuration fetched after the registration SMS has gone out is the one that brings
		// in the triggers.
		assertTrue(h.fireAlarm("ACTION_GET_CONFIG_ONE_SHOT"));

		// Registered, the triggers are scanned; nothing has changed, so no report
		h.waitFor("scan alarm", 10000, () -> h.fireAlarm("ACTION_SCAN_TRIGGERS"));
		assertFalse(AgentHarness.shotRunning());

		// A new location area
		ShadowTelephonyManager telephony = shadowOf(h.app.getSystemService(TelephonyManager.class));
		GsmCellLocation cell = new GsmCellLocation();
		// LAC 4711, cell 17, and operator "31026" split into mcc 310 and mnc 26; the report's cell
		// element must show all four.
		cell.setLacAndCid(4711, 17);
		telephony.setCellLocation(cell);
		telephony.setNetworkOperator("31026");
		assertTrue(h.fireAlarm("ACTION_SCAN_TRIGGERS"));
		// The fix is given once the agent listens for location, and the report waits for it.
		h.fixWhenListening(40.7, -74.0, 25);
		h.waitFor("cell tower report", 10000, () -> reports().size() == 1);
		// The report is passed as the assertion message, so a failure shows what was sent; reason
		// 12 is the cell tower change.
		assertTrue(reports().get(0), reports().get(0).contains("<reason>12</reason>"));
		assertTrue(reports().get(0), reports().get(0).contains("<cell id=\"17\" mnc=\"26\" lac=\"4711\" mcc=\"310\""));

		// Plugged in, same cell
		battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
		assertTrue(h.fireAlarm("ACTION_SCAN_TRIGGERS"));
		h.fixWhenListening(40.7, -74.0, 25);
		h.waitFor("power report", 10000, () -> reports().size() == 2);
		// Reason 7 is the power trigger; the cell is unchanged, so no cell tower report comes with
		// it.
		assertTrue(reports().get(1), reports().get(1).contains("<reason>7</reason>"));
	}

	@Test
	public void wifiTriggerFiresWhenAllMacsAreNew() throws Exception
	{
		h.startRegistered();
		battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertTrue(h.fireAlarm("ACTION_GET_CONFIG"));
		// The test waits on the trigger list's text, since the configuration is applied on another
		// thread.
		h.waitFor("WiFi trigger", 10000, () -> Agent.sharedInstance().getConfiguration().getTriggers().toString().contains("WiFiTrigger"));
		// The first scan, with nothing seen, is the baseline
		assertTrue(h.fireAlarm("ACTION_SCAN_TRIGGERS"));

		// The stand-in's wifiBlacklist holds 02:00:5e
		h.wifiScanFinds("02:00:5e:00:00:01");
		assertTrue(h.fireAlarm("ACTION_SCAN_TRIGGERS"));
		// A blacklisted address counts as nothing new, so no shot starts.
		assertFalse(AgentHarness.shotRunning());

		h.wifiScanFinds("a0:b1:c2:d3:e4:f5");
		assertTrue(h.fireAlarm("ACTION_SCAN_TRIGGERS"));
		h.fixWhenListening(40.7, -74.0, 25);
		h.waitFor("WiFi report", 10000, () -> reports().size() == 1);
		// An address not seen before gives reason 9.
		assertTrue(reports().get(0), reports().get(0).contains("<reason>9</reason>"));

		// No new MAC
		assertTrue(h.fireAlarm("ACTION_SCAN_TRIGGERS"));
		// The same finding scanned again holds no new MAC, so no shot starts.
		assertFalse(AgentHarness.shotRunning());
	}
}
