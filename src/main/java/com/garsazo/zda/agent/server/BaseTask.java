package com.garsazo.zda.agent.server;

import com.garsazo.common.util.StringUtils;
import com.garsazo.platform.Platform;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.device.DeviceInfo;
import com.garsazo.platform.transport.HTTPClient;
import com.garsazo.zda.agent.Agent;
import com.garsazo.zda.agent.Configuration;
import com.garsazo.zda.agent.Utils;
import com.garsazo.zda.client.api.ZDAEventListener;

import org.w3c.dom.Element;

/**
 * Base of the tasks the ZosServer runs: the connection parameters, the result listener and the
 * request plumbing they share.
 */
public abstract class BaseTask implements ZosServerTask
{
  /** True when the server is reached over HTTP. */
  protected boolean useHttp = false;

  /** The server address (SERVER_URL setting). */
  protected String httpUrl = null;

  /** How many times a request is tried. */
  protected int httpTries = 1;

  protected HTTPClient http = null;

  /** The number SMS messages of this task go to. */
  protected String smsPhoneNumber = null;

  private TaskResultListener listener = null;

  private int cookie = 0;

  public void addListener(TaskResultListener listener, int cookie)
  {
    this.listener = listener;
    this.cookie = cookie;
  }

  /**
   * Tells the result listener, if there is one, how the task went.
   */
  protected void notifyListener(boolean success)
  {
    if ( listener != null )
    {
      listener.taskCompleted(cookie, success);
    }
  }

  /**
   * Reads the connection parameters from the configuration.
   */
  protected void getConnectionParameters()
  {
    Configuration config = Agent.sharedInstance().getConfiguration();
    httpUrl = config.getSetting("SERVER_URL");
    useHttp = config.getBooleanSetting("USE_HTTP") && !StringUtils.isNullOrEmpty(httpUrl);
    httpTries = config.getIntSetting("HTTP_TRIES");
    http = Platform.getFactory().createHttpClient();
  }

  /**
   * Returns the configured auto-register number for the home country of the SIM.
   * @param alternateCountry Set true when the number is not for that country; may be null
   */
  protected String getSmsPhoneNumber(Utils.BooleanResult alternateCountry)
  {
    return Agent.sharedInstance().getConfiguration().getAutoRegConfig()
        .getPhoneNumberForCountry(DeviceInfo.getHomeMCC(), alternateCountry);
  }

  /**
   * Posts a request made by the device and reads the answer.
   * @param body The request element, see XMLHelper.buildRequest
   * @return The root element of the answer, or null when none came or it could not be read
   */
  protected Element postRequest(String body)
  {
    return postRequest(XMLHelper.buildRequestHeader(), body);
  }

  protected Element postRequest(String header, String body)
  {
    String responseXML = http.post(httpUrl, header + body, true, httpTries);
    if ( responseXML == null )
    {
      Log.Warning(getClass().getName() + ": no response from server");
      return null;
    }
    try
    {
      return Platform.getFactory().createXmlParser().parse(responseXML);
    }
    catch (Exception ex)
    {
      Log.Warning(getClass().getName() + ": unreadable response - " + ex.getMessage());
      return null;
    }
  }

  protected void returnErrorToClient(ZDAEventListener listener, int code, String message)
  {
    if ( listener != null )
    {
      try
      {
        listener.onError(code, message);
      }
      catch (Exception ex)
      {
        Log.Exception("Exception returning error to client - " + ex.getMessage());
      }
    }
  }
}
// end of file
