package com.garsazo.zda.agent.server;

import com.garsazo.common.util.StringUtils;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.transport.CommsListener;
import com.garsazo.zda.agent.Agent;
import com.garsazo.zda.agent.Clients;
import com.garsazo.zda.agent.Properties;
import com.garsazo.zda.agent.Utils;

/**
 * Acts on the commands the server sends by SMS or push. A command is
 * "&lt;ZAM:&gt; COMMAND,ARG,..." :
 * <ul>
 * <li>CFG - fetch the configuration now</li>
 * <li>LOC - send a location report</li>
 * <li>DEV - send the device info</li>
 * <li>MSG,user,count[,guids...] - a user's unread message count</li>
 * <li>URL,seed,url - open url in the browser; seed may be empty, url is the rest of the text</li>
 * <li>PIN,phoneNumber,pin - authorize the phone number by its PIN</li>
 * </ul>
 * Any other SMS is left alone.
 */
public class SmsAndPushParser implements CommsListener
{
  /** Prefix of every message from the server. */
  public static final String COMMAND_PREFIX = "<ZAM:>";

  /** Reason code of a location report the server asked for. */
  public static final int REASON_SERVER_REQUEST = 2;

  public boolean SMSMessageReceived(String from, String body)
  {
    return handleCommand(body);
  }

  public void pushMessageReceived(String body)
  {
    handleCommand(body);
  }

  public void messageSent(boolean success)
  {
    // do nothing
  }

  /**
   * @return True if body was a message from the server
   */
  private boolean handleCommand(String body)
  {
    if ( body == null || !body.startsWith(COMMAND_PREFIX) )
    {
      return false;
    }

    String command = body.substring(COMMAND_PREFIX.length()).trim();
    Log.Message("SmsAndPushParser: command " + command);
    String[] args = StringUtils.split(command, ',');
    Agent agent = Agent.sharedInstance();
    try
    {
      if ( args[0].equals("CFG") )
      {
        agent.getZosServer().getConfiguration();
      }
      else if ( args[0].equals("LOC") )
      {
        // Not while the user has turned location services off
        if ( agent.getLocationServicesEnabled() )
        {
          agent.locationShot(-1, -1, REASON_SERVER_REQUEST);
        }
      }
      else if ( args[0].equals("DEV") )
      {
        agent.getZosServer().deviceInfo();
      }
      else if ( args[0].equals("MSG") )
      {
        // The guids are the rest of the text, commas and all
        int guidsStart = command.indexOf(',', command.indexOf(',', 4) + 1);
        String guids = (guidsStart == -1) ? null : command.substring(guidsStart + 1);
        Clients clients = agent.getClients();
        if ( clients != null )
        {
          clients.sendMessageNotify(args[1], Integer.parseInt(args[2]), guids);
        }
      }
      else if ( args[0].equals("URL") )
      {
        int urlStart = command.indexOf(',', 4);
        String seed = command.substring(4, urlStart);
        Utils.executeURL(command.substring(urlStart + 1), StringUtils.isNullOrEmpty(seed) ? null : seed,
                         agent.getGUID(), null, null);
      }
      else if ( args[0].equals("PIN") )
      {
        if ( Utils.authorizePhoneNumber(args[1], Integer.parseInt(args[2]), agent.getGUID()) )
        {
          Clients clients = agent.getClients();
          if ( clients != null )
          {
            clients.getProperties().setProperty(Properties.PROPERTY_PHONE_NUMBER, args[1], true);
          }
        }
      }
      else
      {
        Log.Warning("SmsAndPushParser: unknown command " + args[0]);
      }
    }
    catch (Exception ex)
    {
      Log.Exception("SmsAndPushParser: bad command " + command + " - " + ex.getMessage());
    }
    return true;
  }
}
// end of file
