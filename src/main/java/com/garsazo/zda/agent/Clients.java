/*
 * Keeps the registry of API clients by ID and serves most API calls through one chain: refuse with
 * ERROR_GENERIC while paused, look up or create the Client, check the security token against that
 * client's credentials, then do the work or report an error through the caller's listener.
 * initialize loads the properties and subscribes to the agent's current location, which is what
 * makes location updates flow; uninitialize unsubscribes. Location updates and message counts are
 * fanned out to every client. All results go back through ZDAEventListener callbacks, and listener
 * exceptions are logged rather than passed to the caller.
 */
package com.garsazo.zda.agent;

import com.garsazo.platform.Platform;
import com.garsazo.platform.debug.Log;
import com.garsazo.zda.agent.location.GeoLocation;
import com.garsazo.zda.agent.location.GeoLocationListener;
import com.garsazo.zda.client.api.ApiConstants;
import com.garsazo.zda.client.api.ZDAEventListener;

import java.util.Enumeration;
import java.util.Vector;

public class Clients implements GeoLocationListener
{
   private Vector clients = null;
   private NotificationProvider notifier = null;
   /**
    * Cleared by pause and set by unpause; it is volatile so that isPaused, which reads it without
    * a lock, sees the latest value.
    */
   private volatile boolean interfaceEnabled = true;
   private Properties properties = null;
   
   public Clients()
   {
      clients = new Vector();
      notifier = Platform.getFactory().createNotifier();
      properties = new Properties();
   }
   
   /**
    * Both this and uninitialize are synchronized on this object, so a subscribe and an unsubscribe
    * never run at the same time.
    */
   public synchronized void initialize()
   {
      properties.load();
      Agent.sharedInstance().getCurrentLocation().addListener(this);
   }
   
   public synchronized void uninitialize()
   {
      Agent.sharedInstance().getCurrentLocation().removeListener(this);
   }
   
   /**
    * Aborts every client's running location shot under the clients lock, then clears
    * interfaceEnabled so later API calls fail in isPaused. Nothing is unsubscribed, so location
    * and message notifications still flow while paused.
    */
   public void pause()
   {
      // Stop all requests
      synchronized (clients)
      {
         Enumeration e = clients.elements();
         while (e.hasMoreElements())
         {
            Client client = (Client)e.nextElement();
            client.abortLocationShot();
         }
      }
      
      interfaceEnabled = false;
   }
   
   public Properties getProperties()
   {
      return properties;
   }
   
   public void unpause()
   {
      interfaceEnabled = true;
   }
   
   /**
    * When paused, the listener gets ERROR_GENERIC and the caller returns without any other
    * response.
    */
   private boolean isPaused(ZDAEventListener listener)
   {
      if (!interfaceEnabled)
      {
         Log.Warning("Clients: Error - interface is disabled");
         returnErrorToClient(listener, ApiConstants.ERROR_GENERIC, "Interface disabled.");
         return true;
      }
      return false;
   }
   
   /**
    * Never returns null for a non-null ID, because an unknown ID creates and stores a new Client.
    * So the "Invalid client ID" branches below fire only for a null ID, and even isTokenAuthorized
    * or isTokenPrivileged registers any ID they are asked about.
    */
   private Client getClient(String clientID)
   {
      if (clientID == null)
         return null;
      
      synchronized (clients)
      {
         Enumeration e = clients.elements();
         while (e.hasMoreElements())
         {
            Client client = (Client)e.nextElement();
            if (client.getClientID().equals(clientID))
               return client;
         }
         
         Client newClient = new Client(clientID);
         clients.addElement(newClient);
         return newClient;
      }
   }
   
   // From GeoLocationListener
   public void locationUpdated(GeoLocation locationSnapshot)
   {
      sendLocationNotify(locationSnapshot);
   }
   
   /**
    * The clients lock is held while every client notifies its listeners, so getClient and the
    * other lookups on other threads wait until all of those callbacks have returned.
    */
   public void sendLocationNotify(GeoLocation location)
   {
      synchronized (clients)
      {
         Enumeration e = clients.elements();
         while (e.hasMoreElements())
         {
            Client client = (Client)e.nextElement();
            client.sendLocationNotify(location);
         }
      }
   }
   
   /**
    * The platform notifier is told first; then, in each client, the first credentials stored for
    * the username get the count, and clients without that user are skipped.
    */
   public void sendMessageNotify(String username, int messageCount, String guids)
   {
      // First send it to the notifier
      notifier.sendNotification(username, messageCount, guids);
      
      // Next send it to the clients
      synchronized (clients)
      {
         Enumeration e = clients.elements();
         while (e.hasMoreElements())
         {
            Client client = (Client)e.nextElement();
            UserCredentials creds = client.getUserCredentials(username);
            if (creds != null)
               creds.sendMessageNotify(messageCount);
         }
      }
   }
   
   /**
    * Sums across all clients at the moment of the call; a client with no listeners adds zero.
    */
   public int getLocationListenerCount()
   {
      int count = 0;
      
      synchronized (clients)
      {
         Enumeration e = clients.elements();
         while (e.hasMoreElements())
         {
            Client client = (Client)e.nextElement();
            count += client.getLocationListenerCount();
         }
      }
      
      return count;
   }
   
   /**
    * Null listeners are skipped, and any exception the listener throws is logged, so errors never
    * propagate back into the API call.
    */
   protected void returnErrorToClient(ZDAEventListener listener, int code, String reason)
   {
      if (listener != null)
      {
         try
         {
            listener.onError(code, reason);
         }
         catch (Exception e)
         {
            Log.Exception("Exception returning error to client - " + e.getMessage());
         }
      }
   }
   
   protected void returnCompleteToClient(ZDAEventListener listener, int code, String param)
   {
      if (listener != null)
      {
         try
         {
            listener.onComplete(code, param);
         }
         catch (Exception e)
         {
            Log.Exception("Exception returning complete to client - " + e.getMessage());
         }
      }
   }
   
   /**
    * Any stored credentials holding this token make it authorized on this client; privilege is
    * decided separately by isTokenPrivileged.
    */
   public boolean isTokenAuthorized(String clientID, String token)
   {
      Client client = getClient(clientID);
      if (client != null)
      {
         UserCredentials creds = client.getUserCredentialsByToken(token);
         if (creds != null)
            return true;
      }
      
      return false;
   }
   
   /**
    * Returns false when this client has no credentials with the token, and otherwise the
    * credentials' own privilege flag.
    */
   public boolean isTokenPrivileged(String clientID, String token)
   {
      Client client = getClient(clientID);
      if (client != null)
      {
         UserCredentials creds = client.getUserCredentialsByToken(token);
         if (creds != null)
            return creds.isPrivileged();
      }
      
      return false;
   }
   
   /**
    * Needs no client ID or token; only the pause check applies.
    */
   public void getVersion(ZDAEventListener listener)
   {
      if (isPaused(listener))
         return;
      
      if (listener != null)
      {
         try
         {
            listener.onVersionResponse(Constants.VERSION);
         }
         catch (Exception e)
         {
            Log.Exception("Exception returning version to client - " + e.getMessage());
         }
      }
   }
   
   /**
    * Works only once the REGISTERED setting is true. A username and password already known to this
    * client get the stored token back at once, without contacting the server. Otherwise
    * validateCredentials on the server object receives the client and the listener and is left to
    * answer.
    */
   public void authenticateUser(String clientID, String user, String password, ZDAEventListener listener)
   {
      if (isPaused(listener))
         return;
      
      if (Agent.sharedInstance().getConfiguration().getBooleanSetting("REGISTERED"))
      {
         // Does client exist?
         Client client = getClient(clientID);
         if (client == null)
         {
            returnErrorToClient(listener, ApiConstants.ERROR_INVALID_PARAMS, "Invalid client ID.");
            return;
         }
         
         // Do we already have these credentials?
         UserCredentials creds = client.getUserCredentials(user, password);
         if (creds != null)
         {
            // Just return the current token
            if (listener != null)
            {
               try
               {
                  listener.onAuthenticationComplete(creds.getToken());
               }
               catch (Exception e)
               {
                  Log.Exception("Exception returning token to client - " + e.getMessage());
               }
            }
         }
         else
            Agent.sharedInstance().getZosServer().validateCredentials(client, user, password, listener);
      }
      else
         returnErrorToClient(listener, ApiConstants.ERROR_NOT_REGISTERED, "ZDA has not yet registered with the server.");
   }
   
   /**
    * Accuracy or timeout of -1 selects the configured default.
    */
   public void requestLocationShot(String clientID, String userToken, int accuracy, int timeout, ZDAEventListener listener)
   {
      if (isPaused(listener))
         return;
      
      // Does client exist?
      Client client = getClient(clientID);
      if (client == null)
      {
         returnErrorToClient(listener, ApiConstants.ERROR_INVALID_PARAMS, "Invalid client ID.");
         return;
      }
      
      // A token authorizes only on the client whose credentials hold it; the same token under
      // another client ID fails with ERROR_NOT_AUTHENTICATED.
      UserCredentials creds = client.getUserCredentialsByToken(userToken);
      if (creds != null)
      {
         // Location services must be enabled agent-wide, and this is checked only after the token.
         if (Agent.sharedInstance().getLocationServicesEnabled())
            client.locationShot(listener, accuracy, timeout);
         else
            returnErrorToClient(listener, ApiConstants.ERROR_GENERIC, "Location services are disabled.");
      }
      else
      {
         Log.Warning("Clients: token has not been authorized");
         returnErrorToClient(listener, ApiConstants.ERROR_NOT_AUTHENTICATED, "Security token not authenticated.");
      }
   }
   
   /**
    * A null listener is dropped before the pause check because there is nobody to report to.
    * Success is reported as ACTION_ADD_LISTENER.
    */
   public void addLocationUpdateListener(String clientID, String userToken, ZDAEventListener listener)
   {
      if (listener == null)
         return;
      
      if (isPaused(listener))
         return;
      
      // Does client exist?
      Client client = getClient(clientID);
      if (client == null)
      {
         returnErrorToClient(listener, ApiConstants.ERROR_INVALID_PARAMS, "Invalid client ID.");
         return;
      }
      
      UserCredentials creds = client.getUserCredentialsByToken(userToken);
      if (creds != null)
      {
         // Client ignores an already-registered equivalent listener, yet the add is still reported
         // as complete.
         client.addLocationListener(listener);
         returnCompleteToClient(listener, ApiConstants.ACTION_ADD_LISTENER, "");
      }
      else
      {
         Log.Warning("Clients: token has not been authorized");
         returnErrorToClient(listener, ApiConstants.ERROR_NOT_AUTHENTICATED, "Security token not authenticated.");
      }
   }
   
   /**
    * Success is reported as ACTION_REMOVE_LISTENER.
    */
   public void removeLocationUpdateListener(String clientID, String userToken, ZDAEventListener listener)
   {
      if (listener == null)
         return;
      
      if (isPaused(listener))
         return;
      
      // Does client exist?
      Client client = getClient(clientID);
      if (client == null)
      {
         returnErrorToClient(listener, ApiConstants.ERROR_INVALID_PARAMS, "Invalid client ID.");
         return;
      }
      
      UserCredentials creds = client.getUserCredentialsByToken(userToken);
      if (creds != null)
      {
         // Only this client's location listeners are searched, so one registered under another
         // client ID is reported as not found.
         if (client.removeLocationListener(listener))
            returnCompleteToClient(listener, ApiConstants.ACTION_REMOVE_LISTENER, "");
         else
            returnErrorToClient(listener, ApiConstants.ERROR_CANT_FIND_LISTENER, "Can't find listener");
      }
      else
      {
         Log.Warning("Clients: token has not been authorized");
         returnErrorToClient(listener, ApiConstants.ERROR_NOT_AUTHENTICATED, "Security token not authenticated.");
      }
   }
   
   public void addMessageCountUpdatesListener(String clientID, String userToken, ZDAEventListener listener)
   {
      // A null listener returns silently before the pause check, as in the other listener add and
      // remove calls.
      if (listener == null)
         return;
      
      if (isPaused(listener))
         return;
      
      // Does client exist?
      Client client = getClient(clientID);
      if (client == null)
      {
         returnErrorToClient(listener, ApiConstants.ERROR_INVALID_PARAMS, "Invalid client ID.");
         return;
      }
      
      UserCredentials creds = client.getUserCredentialsByToken(userToken);
      if (creds != null)
      {
         // Message listeners are kept on the credentials object, not on the client, which is where
         // sendMessageNotify delivers counts for a username.
         creds.addMessageListener(listener);
         returnCompleteToClient(listener, ApiConstants.ACTION_ADD_LISTENER, "");
      }
      else
      {
         Log.Warning("Clients: token has not been authorized");
         returnErrorToClient(listener, ApiConstants.ERROR_NOT_AUTHENTICATED, "Security token not authenticated.");
      }
   }
   
   public void removeMessageCountUpdateListener(String clientID, String userToken, ZDAEventListener listener)
   {
      if (listener == null)
         return;
      
      if (isPaused(listener))
         return;
      
      // Does client exist?
      Client client = getClient(clientID);
      if (client == null)
      {
         returnErrorToClient(listener, ApiConstants.ERROR_INVALID_PARAMS, "Invalid client ID.");
         return;
      }
      
      UserCredentials creds = client.getUserCredentialsByToken(userToken);
      if (creds != null)
      {
         // Searched only on the credentials that own this token.
         if (creds.removeMessageListener(listener))
            returnCompleteToClient(listener, ApiConstants.ACTION_REMOVE_LISTENER, "");
         else
            returnErrorToClient(listener, ApiConstants.ERROR_CANT_FIND_LISTENER, "Can't find listener");
      }
      else
      {
         Log.Warning("Clients: token has not been authorized");
         returnErrorToClient(listener, ApiConstants.ERROR_NOT_AUTHENTICATED, "Security token not authenticated.");
      }
   }
   
   /**
    * Returns reqId whenever the call gets past the pause and client checks, even when the token is
    * rejected. -1 signals a pause or a null client ID. In every failing case the reason also goes
    * to the listener.
    */
   public int sendXml(String clientID, String userToken, int reqId, String xml, ZDAEventListener listener)
   {
      if (isPaused(listener))
         return -1;
      
      // Does client exist?
      Client client = getClient(clientID);
      if (client == null)
      {
         returnErrorToClient(listener, ApiConstants.ERROR_INVALID_PARAMS, "Invalid client ID.");
         return -1;
      }
      
      UserCredentials creds = client.getUserCredentialsByToken(userToken);
      // The server request carries the stored username and password, not the token.
      if (creds != null)
         Agent.sharedInstance().getZosServer().sendXML(clientID, creds.getUsername(), creds.getPassword(), reqId, xml, listener);
      else
      {
         Log.Warning("Clients: token has not been authorized");
         returnErrorToClient(listener, ApiConstants.ERROR_NOT_AUTHENTICATED, "Security token not authenticated.");
      }
      
      return reqId;
   }
   
   /**
    * Reports ACTION_CANCEL_XML_REQUEST with the id, whether or not a matching request was pending.
    */
   public void cancelXmlRequest(String clientID, String usertoken, int id, ZDAEventListener listener)
   {
      if (isPaused(listener))
         return;
      
      // Does client exist?
      Client client = getClient(clientID);
      if (client == null)
      {
         returnErrorToClient(listener, ApiConstants.ERROR_INVALID_PARAMS, "Invalid client ID.");
         return;
      }
      
      UserCredentials creds = client.getUserCredentialsByToken(usertoken);
      if (creds != null)
      {
         // cancelSendXML is keyed by client ID and id only, not by user, although a valid token is
         // still required to reach it.
         Agent.sharedInstance().getZosServer().cancelSendXML(clientID, id);
         returnCompleteToClient(listener, ApiConstants.ACTION_CANCEL_XML_REQUEST, Integer.toString(id));
      }
      else
      {
         Log.Warning("Clients: token has not been authorized");
         returnErrorToClient(listener, ApiConstants.ERROR_NOT_AUTHENTICATED, "Security token not authenticated.");
      }
   }

   public void getProperty(String clientID, String userToken, String name, ZDAEventListener listener)
   {
      if (isPaused(listener))
         return;
      
      // Does client exist?
      Client client = getClient(clientID);
      if (client == null)
      {
         returnErrorToClient(listener, ApiConstants.ERROR_INVALID_PARAMS, "Invalid client ID.");
         return;
      }
      
      UserCredentials creds = client.getUserCredentialsByToken(userToken);
      // Clients sends no reply here; the listener is handed to Properties along with the
      // credentials' privilege flag.
      if (creds != null)
         properties.getProperty(listener, name, creds.isPrivileged());
      else
      {
         Log.Warning("Clients: token has not been authorized");
         returnErrorToClient(listener, ApiConstants.ERROR_NOT_AUTHENTICATED, "Security token not authenticated.");
      }
   }
   
   public void setProperty(String clientID, String userToken, String name, String value, ZDAEventListener listener)
   {
      if (isPaused(listener))
         return;
      
      // Does client exist?
      Client client = getClient(clientID);
      if (client == null)
      {
         returnErrorToClient(listener, ApiConstants.ERROR_INVALID_PARAMS, "Invalid client ID.");
         return;
      }
      
      UserCredentials creds = client.getUserCredentialsByToken(userToken);
      // Same hand-off as getProperty, with the value added.
      if (creds != null)
         properties.setProperty(listener, name, value, creds.isPrivileged());
      else
      {
         Log.Warning("Clients: token has not been authorized");
         returnErrorToClient(listener, ApiConstants.ERROR_NOT_AUTHENTICATED, "Security token not authenticated.");
      }
   }
}
