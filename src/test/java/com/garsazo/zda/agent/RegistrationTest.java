package com.garsazo.zda.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.garsazo.platform.device.DeviceInfoImpl;
import com.garsazo.zda.agent.server.RegisterTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Job 3: registration by SMS, its configuration polls, and the e-mail and retry paths.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest
{
	AgentHarness h = new AgentHarness();

	@Before
	public void neverRegistered() throws Exception
	{
		// RegisterTask keeps its progress in statics, which outlive a test
		for (String name : new String[] { "registrationSmsSent", "registrationEmailSent", "nextPollInterval" })
		{
			Field field = RegisterTask.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.startsWith("next") ? (Object)0 : false);
		}
		DeviceInfoImpl.setPushId(null);
	}

	@After
	public void tearDown() { h.stop(); }

	@Test
	public void registersBySmsToTheNumberOfItsHomeCountry() throws Exception
	{
		TelephonyManager phone = h.app.getSystemService(TelephonyManager.class);
		shadowOf(phone).setSubscriberId("311480123456789");
		shadowOf(phone).setDeviceId("356938035643809");
		DeviceInfoImpl.setPushId("push-0");
		// The server's configuration replaces it
		h.setSetting("MESSAGE_POLL_PERIOD", "90");
		startUnregistered();
		String guid = Agent.sharedInstance().getGUID().getGUID();
		assertTrue(Arrays.asList("+15550100", "+15550101").contains(h.lastSms().getDestinationAddress()));
		assertEquals("<ZAM:> REG,AN," + guid + ",356938035643809,push-0", h.lastSms().getText());

		h.radioSendsLastSms(true);
		assertEquals(10, delay("ACTION_GET_CONFIG_ONE_SHOT"));
		assertTrue(h.fireAlarm("ACTION_GET_CONFIG_ONE_SHOT"));
		h.waitFor("configuration polling", 10000, () -> h.alarm("ACTION_GET_CONFIG") != null);
		assertEquals(3600000, h.alarm("ACTION_GET_CONFIG").interval);
		assertTrue(Agent.sharedInstance().getConfiguration().getBooleanSetting("REGISTERED"));
		assertEquals(300000, h.alarm("ACTION_CHECK_MESSAGE_COUNTS").interval);
	}

	@Test
	public void pollsTheConfigurationUntilRegistered() throws Exception
	{
		startUnregistered();
		String sms = h.lastSms().getText();
		// The radio sends it, but the server only gets it later
		h.lastSms().getSentIntent().send(h.app, Activity.RESULT_OK, null);
		for (int seconds : new int[] { 10, 20, 30, 60, 300, 3600 })
		{
			h.waitFor("poll in " + seconds + " s", 10000, () -> delay("ACTION_GET_CONFIG_ONE_SHOT") == seconds);
			if (seconds == 3600)
				h.smsToServer(sms);
			assertTrue(h.fireAlarm("ACTION_GET_CONFIG_ONE_SHOT"));
		}
		h.waitFor("registered", 10000, () -> h.alarm("ACTION_GET_CONFIG") != null);
		assertNull(h.alarm("ACTION_GET_CONFIG_ONE_SHOT"));
	}

	@Test
	public void failedSmsGoesByMail() throws Exception
	{
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		ShadowPackageManager packages = shadowOf(h.app.getPackageManager());
		packages.addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
		filter.addDataScheme("mailto");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packages.addIntentFilterForActivity(mail, filter);
		startUnregistered();
		String sms = h.lastSms().getText();

		h.radioSendsLastSms(false);
		Intent email = shadowOf(h.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:register@zos.example", email.getDataString());
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith(sms + "\n\n"));
		assertEquals(10, delay("ACTION_GET_CONFIG_ONE_SHOT"));
	}

	@Test
	public void failedSmsWithoutMailAppIsRetriedIn120s() throws Exception
	{
		startUnregistered();
		String sms = h.lastSms().getText();
		h.radioSendsLastSms(false);
		assertNull(shadowOf(h.app).getNextStartedActivity());
		// The push id goes in only while the SMS stays within 160 characters
		String fits = "p".repeat(160 - sms.length());
		for (String pushId : new String[] { fits + "p", fits })
		{
			assertEquals(120, delay("ACTION_REGISTER_ONE_SHOT"));
			DeviceInfoImpl.setPushId(pushId);
			assertTrue(h.fireAlarm("ACTION_REGISTER_ONE_SHOT"));
			h.waitFor("SMS again", 10000, () -> h.lastSms() != null);
			assertEquals(pushId.equals(fits) ? sms + fits : sms, h.lastSms().getText());
			h.radioSendsLastSms(false);
		}
	}

	@Test
	public void unreadableAnswerIsAskedAgainIn120s() throws Exception
	{
		h.startServer();
		h.setSetting("SERVER_URL", h.server.getUrl().replace("/zos", "/nowhere"));
		h.startService();
		h.waitFor("retry", 10000, () -> delay("ACTION_GET_CONFIG_ONE_SHOT") == 120);
		assertNull(h.lastSms());
	}

	void startUnregistered() throws Exception
	{
		h.startServer();
		h.startService();
		h.waitFor("registration SMS", 10000, () -> h.lastSms() != null);
	}

	/**
	 * Seconds until the alarm goes off, or -1 when it is not set.
	 */
	long delay(String action)
	{
		ShadowAlarmManager.ScheduledAlarm alarm = h.alarm(action);
		return alarm == null ? -1 : (alarm.triggerAtTime - SystemClock.elapsedRealtime()) / 1000;
	}
}
