package com.garsazo.zda.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.garsazo.zda.agent.ui.AboutActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The screen asks the service through the broker, whose first call waits 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest
{
	AgentHarness h = new AgentHarness();

	@After
	public void tearDown() { h.stop(); }

	/**
	 * Opens the screen and waits until it shows this service version text.
	 */
	private AboutActivity open(String serviceText) throws Exception
	{
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView view = about.findViewById(R.id.serviceVersion);
		h.waitFor(serviceText, 15000, () -> serviceText.equals(view.getText().toString()));
		return about;
	}

	@Test
	public void showsAppAndServiceVersion() throws Exception
	{
		h.setSetting("REGISTERED", "true");
		h.startService();
		TextView appVersion = open("Service version 1.2.21").findViewById(R.id.aboutVersion);
		assertEquals("Agent version 1.2.21", appVersion.getText().toString());
	}

	@Test
	public void showsErrorWhenAgentIsDown() throws Exception
	{
		// Without its permissions the agent does not start
		shadowOf(h.app).denyPermissions("android.permission.INTERNET");
		h.startService();
		open("Service version unavailable (0)");
	}
}
