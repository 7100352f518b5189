package com.garsazo.zda.agent;

import android.widget.TextView;

import com.garsazo.zda.agent.ui.AboutActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The start example: Robolectric plays Android and the phone network, zos.ZosStub the server.
 * Run it with: mvn -q test -Dtest=AgentExample
 */
@RunWith(RobolectricTestRunner.class)
public class AgentExample
{
	private AgentHarness host = new AgentHarness();

	@After
	public void stop()
	{
		host.stop();
	}

	@Test
	public void run() throws Exception
	{
		host.startServer();
		host.startService();
		final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

		// The agent registers by SMS; the network carries it to the server and reports it sent
		host.waitFor("the registration SMS", 20000, () -> host.lastSms() != null);
		ShadowSmsManager.TextSmsParams sms = host.lastSms();
		host.radioSendsLastSms(true);
		host.fireAlarm("ACTION_GET_CONFIG_ONE_SHOT");
		final Configuration config = Agent.sharedInstance().getConfiguration();
		host.waitFor("registration", 20000, () -> config.getBooleanSetting("REGISTERED"));

		final TextView serviceVersion = (TextView)about.findViewById(R.id.serviceVersion);
		host.waitFor("the service version", 20000, () -> serviceVersion.getText().length() > 0);

		System.out.println();
		System.out.println("About screen:");
		System.out.println("  " + ((TextView)about.findViewById(R.id.aboutVersion)).getText());
		System.out.println("  " + serviceVersion.getText());
		System.out.println("Registration SMS to " + sms.getDestinationAddress() + ": " + sms.getText());
		System.out.println("Configuration fetched from " + config.getSetting("SERVER_URL") + ":");
		String[] names = { "REGISTERED", "POLLING_PERIOD", "LOCATION_UPDATE_PERIOD", "SCAN_TRIGGERS_PERIOD",
			"MESSAGE_POLL_PERIOD", "LOCATION_ACCURACY", "LOCATION_TIMEOUT", "DEBUG_LOG_LEVEL" };
		for (int i = 0; i < names.length; i++)
			System.out.println("  " + names[i] + " = " + config.getSetting(names[i]));
		System.out.print(config.getAutoRegConfig());
		System.out.print(config.getTriggers());
	}
}
