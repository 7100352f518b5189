/*
 * Runs the agent with a platform factory whose createEventScheduler gives EventSchedulerImpl, a
 * thread-based scheduler, instead of the default. The factory is set before the AgentHarness and
 * the service exist, so the agent built at start gets this scheduler. As the main looper's virtual
 * clock advances, a one-shot and the repeating message-count poll each lead to server requests.
 * The test also checks that the paused scheduler thread still ends once the service is destroyed.
 */
package com.garsazo.zda.agent.events;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garsazo.platform.AndroidClassFactory;
import com.garsazo.platform.Platform;
import com.garsazo.zda.agent.Agent;
import com.garsazo.zda.agent.AgentHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The agent on a platform without AlarmManager: its factory gives the thread-based scheduler.
 */
@RunWith(RobolectricTestRunner.class)
public class EventSchedulerImplTest
{
	AgentHarness h;

	@Before
	public void setUp()
	{
		// Only createEventScheduler is overridden; every other object still comes from
		// AndroidClassFactory.
		Platform.setFactory(new AndroidClassFactory()
		{
			public EventScheduler createEventScheduler()
			{
				return new EventSchedulerImpl();
			}
		});
		h = new AgentHarness();
	}

	@After
	public void tearDown() { h.stop(); }

	private int requests(String action)
	{
		return h.server.getRequestCount(action);
	}

	/**
	 * Moves the main looper's virtual clock forward; the scheduler's events are timed against it.
	 */
	private void passTime(int seconds)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void firesOneShotAndRepeatingEventsOnItsThread() throws Exception
	{
		h.startServer();
		h.setSetting("REGISTERED", "true");
		// No location shots
		h.app.getSharedPreferences("ZDASettings", 0).edit().putBoolean("LOCATION_SERVICES_ENABLED", false).commit();
		h.startService();
		EventScheduler scheduler = Agent.sharedInstance().getEventScheduler();
		assertTrue(scheduler instanceof EventSchedulerImpl);

		// The message counts are polled every MESSAGE_POLL_PERIOD (300 s)
		scheduler.scheduleGetConfigurationOneShot(30);
		passTime(30);
		// waitFor is needed because the request goes out from the scheduler's thread.
		h.waitFor("one-shot", 10000, () -> requests("getConfiguration") == 1);
		// Had the poll fired in that pass, it would have been posted before the one-shot
		assertEquals(0, requests("messageCounts"));

		// 30 + 270 gives the first 300 s poll; 300 more give the second, at 600 s.
		passTime(270);
		h.waitFor("first poll", 10000, () -> requests("messageCounts") == 1);
		passTime(300);
		h.waitFor("second poll", 10000, () -> requests("messageCounts") == 2);
		// Once the tasks queued so far are done, the one-shot has not come again
		Agent.sharedInstance().getZosServer().deviceInfo();
		h.waitFor("queue drained", 10000, () -> requests("deviceInfo") == 1);
		// After 600 s the 30 s one-shot has still been requested only once.
		assertEquals(1, requests("getConfiguration"));

		// Paused, it still ends with the agent
		EventSchedulerImpl thread = (EventSchedulerImpl)scheduler;
		scheduler.pause();
		// WAITING shows the thread is blocked in its pause.
		h.waitFor("paused", 10000, () -> thread.getState() == Thread.State.WAITING);
		h.service.destroy();
		h.service = null;
		// The join is bounded at 5 s; a thread still alive then would fail the check below.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
