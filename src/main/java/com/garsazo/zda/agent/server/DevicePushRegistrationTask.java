package com.garsazo.zda.agent.server;

import com.garsazo.platform.debug.Log;
import com.garsazo.zda.agent.Agent;

/**
 * Registers the device with the push service. The push id it answers with is sent to the server
 * by PushRegistrationTask.
 */
public class DevicePushRegistrationTask extends BaseTask
{
  public void execute()
  {
    Log.Message("DevicePushRegistrationTask: execute() called");
    if ( !Agent.sharedInstance().getZosServer().registerForPushService() )
    {
      Log.Warning("DevicePushRegistrationTask: push service refused the registration");
    }
  }
}
// end of file
