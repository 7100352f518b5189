package com.garsazo.zda.agent.server;

import com.garsazo.common.util.StringUtils;
import com.garsazo.platform.debug.Log;
import com.garsazo.zda.agent.Agent;
import com.garsazo.zda.agent.Clients;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Asks the server for the unread message counts of this device's users and passes each on to the
 * clients.
 */
public class CheckForMessagesTask extends BaseTask
{
  public void execute()
  {
    Log.Message("CheckForMessagesTask: execute() called");

    try
    {
      getConnectionParameters();

      if ( useHttp )
      {
        Element response = postRequest( XMLHelper.buildRequest("messageCounts", "") );
        Clients clients = Agent.sharedInstance().getClients();
        if ( XMLHelper.isOk(response) && clients != null )
        {
          NodeList counts = response.getElementsByTagName("messages");
          for ( int i = 0; i < counts.getLength(); i++ )
          {
            Element count = (Element)counts.item(i);
            clients.sendMessageNotify(count.getAttribute("user"),
                                      StringUtils.intValue(count.getAttribute("count")),
                                      count.getAttribute("guids"));
          }
        }
      }
      else
      {
        Log.Warning("CheckForMessagesTask: Can't check, HTTP is disabled");
      }
    }
    catch (Exception ex)
    {
      Log.Exception("CheckForMessagesTask: exception - " + ex.getMessage());
    }

    Log.Debug("CheckForMessagesTask: execute() completed");
  }
}
// end of file
