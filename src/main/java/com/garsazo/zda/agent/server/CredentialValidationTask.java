package com.garsazo.zda.agent.server;

import com.garsazo.platform.debug.Log;
import com.garsazo.zda.agent.Client;
import com.garsazo.zda.client.api.ApiConstants;
import com.garsazo.zda.client.api.ZDAEventListener;

import org.w3c.dom.Element;

/**
 * Has the server check a user name and password. Accepted credentials are kept in the client
 * with the token the server made for them.
 */
public class CredentialValidationTask extends BaseTask
{
  private Client client = null;

  private String user = null;

  private String password = null;

  private ZDAEventListener listener = null;

  public CredentialValidationTask(Client client, String user, String password, ZDAEventListener listener)
  {
    this.client = client;
    this.user = user;
    this.password = password;
    this.listener = listener;
  }

  public void execute()
  {
    Log.Message("CredentialValidationTask: execute() called");

    try
    {
      getConnectionParameters();

      if ( useHttp )
      {
        Element response = postRequest( XMLHelper.buildRequestHeader(user, password),
                                        XMLHelper.buildRequest("authenticate", "") );
        if ( response == null )
        {
          returnErrorToClient(listener, ApiConstants.ERROR_SENDING_REQUEST_TO_SERVER, "No response from server");
        }
        else if ( XMLHelper.isOk(response) )
        {
          String token = XMLHelper.getChildText(response, "token");
          client.addUserCredentials(user, password, token);
          if ( listener != null )
          {
            listener.onAuthenticationComplete(token);
          }
        }
        else
        {
          returnErrorToClient(listener, ApiConstants.ERROR_AUTHENTICATION_FAILED,
                              XMLHelper.getChildText(response, "message"));
        }
      }
      else
      {
        returnErrorToClient(listener, ApiConstants.ERROR_SENDING_REQUEST_TO_SERVER, "HTTP is disabled");
      }
    }
    catch (Exception ex)
    {
      Log.Exception("CredentialValidationTask: exception - " + ex.getMessage());
      returnErrorToClient(listener, ApiConstants.ERROR_GENERIC, ex.getMessage());
    }

    Log.Debug("CredentialValidationTask: execute() completed");
  }
}
// end of file
