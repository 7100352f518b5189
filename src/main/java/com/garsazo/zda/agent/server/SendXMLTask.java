package com.garsazo.zda.agent.server;

import com.garsazo.platform.debug.Log;
import com.garsazo.zda.client.api.ApiConstants;
import com.garsazo.zda.client.api.ZDAEventListener;

/**
 * Sends XML requests from clients to the server and passes the response
 * back to the client listener.
 */
public class SendXMLTask extends BaseTask
{
  //===========================================================================
  // INSTANCE VARIABLES
  // 

  private String clientID    = null;

  private String user        = null;

  private String password    = null;

  /**
   * Passed back to the listener with the response so the client can pair it with its request.
   */
  private int reqId          = 0;

  private String xml         = null;

  private ZDAEventListener listener = null;

  //===========================================================================
  // CONSTRUCTORS
  // 

  /**
   * Constructs an instance of a "SendXMLTask".
   */
  public SendXMLTask (String clientID,
                      String user,
                      String password,
                      int reqId,
                      String xml, 
                      ZDAEventListener listener)
  {
    this.clientID = clientID;
    this.user = user;
    this.password = password;
    this.reqId = reqId;
    this.xml = xml;
    this.listener = listener;

  }

  
  //===========================================================================
  // BaseTask ABSTRACT METHOD IMPLEMENTATIONS
  // 

  public void execute()
  {
    Log.Message("SendXMLTask: execute() called");

    try
    {

      getConnectionParameters();
   
      // try to send the message off to the server
      if ( useHttp )
      {
        // Only if every field of the zos user is available
        if (user != null && password != null && xml != null)
        {
          // craft the request for the server
          String requestXML = XMLHelper.buildRequestHeader(user, password) + xml;
        
          // log the request body only, the header carries the credentials
          Log.Debug("SendXMLTask: request - " + xml);
        
          String responseXML = http.post(httpUrl, requestXML, true, httpTries);
          Log.Debug("SendXMLTask: response received - " + responseXML );
        
          // Any non-null response is handed to the client unchanged, even one describing a
          // server-side error. Only a null response is reported as
          // ERROR_SENDING_REQUEST_TO_SERVER.
          if ( responseXML != null ) {
            // We need to notify the listener to receive xml packet received from the server
            if ( this.listener != null )
            {
                // A listener exception is caught here so the outer catch does not also report
                // ERROR_GENERIC to the same listener. That request did get a response.
                try
                {
                  this.listener.onXmlResponse(this.reqId, responseXML);
                }
                catch ( Exception ex ) {
                  Log.Exception(
                      "Exception returning error to client - " + ex.getMessage());
                }
            }
          } else {
            // There is an error in transmission
            returnErrorToClient(this.listener,
                ApiConstants.ERROR_SENDING_REQUEST_TO_SERVER, 
                "No response from server");
          }
        } else {
          // Those values can't be null
          returnErrorToClient(this.listener,
              ApiConstants.ERROR_INVALID_PARAMS, 
              "Missing parameter");
        }
      }
      else
      {
        // HTTP is disabled
        returnErrorToClient( listener,
              ApiConstants.ERROR_SENDING_REQUEST_TO_SERVER, "HTTP is disabled" );
      }
    }
    catch (Exception ex)
    {
      Log.Exception("SendXMLTask: exception - " + ex.getMessage());
      // ERROR_GENERIC covers any exception, and the message passed on may be null.
      returnErrorToClient(listener,
              ApiConstants.ERROR_GENERIC, ex.getMessage());
    }
    
    Log.Debug("SendXMLTask: execute() completed");
  }


  /**
   * Determine if this matches the specified clientID and request ID
   * @param clientID
   * @param requestID
   * @return boolean
   */
  public boolean matchesRequest(String clientID, int requestID)
  {
    // Both the request ID and the client ID must match. The same request ID from another client
    // counts as a different request.
    if(this.reqId == requestID && this.clientID.equals(clientID)) {
      return true;
    }
    return false;
  }

}
// end of file
