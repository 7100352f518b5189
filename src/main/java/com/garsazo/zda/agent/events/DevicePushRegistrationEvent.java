/*
 * Event that logs, asks the shared agent's server to register the device for push, then runs the
 * base event's execute.
 */
package com.garsazo.zda.agent.events;

import com.garsazo.platform.debug.Log;
import com.garsazo.zda.agent.Agent;

public class DevicePushRegistrationEvent extends GenericEvent {

	public DevicePushRegistrationEvent(int delayInSecs) {
		// Seconds become milliseconds here: a delay of 5 is passed as 5000.
		super(true, false, delayInSecs * 1000);
	}

	public void execute() {
		executeImpl();
		super.execute();
	}

	public static void executeImpl() {
		Log.Message("DevicePushRegistrationEvent fired");
		Agent.sharedInstance().getZosServer().devicePushRegistration();
	}

}
