package com.garsazo.zda.agent.server;

import com.garsazo.platform.debug.Log;
import com.garsazo.platform.device.DeviceInfo;

/**
 * Sends the device's push id to the server.
 */
public class PushRegistrationTask extends BaseTask
{
  public void execute()
  {
    Log.Message("PushRegistrationTask: execute() called");

    try
    {
      getConnectionParameters();

      if ( useHttp )
      {
        boolean sent = XMLHelper.isOk( postRequest(
            XMLHelper.buildRequest("pushRegistration", XMLHelper.element("pushId", DeviceInfo.getPushId()))) );
        Log.Debug("PushRegistrationTask: push id " + (sent ? "sent" : "not sent"));
      }
      else
      {
        Log.Warning("PushRegistrationTask: Can't send push id, HTTP is disabled");
      }
    }
    catch (Exception ex)
    {
      Log.Exception("PushRegistrationTask: exception - " + ex.getMessage());
    }
  }
}
// end of file
