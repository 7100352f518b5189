/*
 * Tracks one API client's state: the username, password and token sets it has authenticated, the
 * listeners that want location updates, and at most one running location fix request. The
 * credential list and the listener list are each guarded by their own Vector's lock, while the
 * location request fields use the object's monitor. Clients calls in to look up tokens, register
 * listeners and fan out location updates. LocationShot calls back through onTimeout, onCompleted
 * and onError, which forward to whichever listener made the latest request.
 */
package com.garsazo.zda.agent;

import com.garsazo.platform.debug.Log;
import com.garsazo.platform.ipc.IpcUtils;
import com.garsazo.zda.agent.location.GeoLocation;
import com.garsazo.zda.agent.location.LocationShot;
import com.garsazo.zda.agent.location.LocationShotListener;
import com.garsazo.zda.client.api.ApiConstants;
import com.garsazo.zda.client.api.ZDAEventListener;

import java.util.Enumeration;
import java.util.Vector;

public class Client implements LocationShotListener
{
   private String clientID;
   private Vector userCredentials = null;
   private Vector locationListeners = null;
   private LocationShot locationShot = null;
   private ZDAEventListener locationShotListener = null;
   
   public Client(String clientID)
   {
      this.clientID = clientID;
      this.userCredentials = new Vector();
      this.locationListeners = new Vector();
   }
   
   public String getClientID()
   {
      return clientID;
   }
   
   /**
    * A username and password pair is stored once: if it already exists, only its token is
    * replaced, so the same pair authenticated twice keeps one entry holding the newer token.
    */
   public void addUserCredentials(String username, String password, String token)
   {
      synchronized (userCredentials)
      {
         // See if we already have these credentials.
         Enumeration e = userCredentials.elements();
         while (e.hasMoreElements())
         {
            UserCredentials creds = (UserCredentials)e.nextElement();
            if (creds.getUsername().equals(username) && creds.getPassword().equals(password))
            {
               // If creds exist, then just change the token.
               creds.setToken(token);
               return;
            }
         }
         
         // If we get here, then no such credentials exist in this client.
         // Add the new credentials with the token.
         userCredentials.addElement(new UserCredentials(username, password, token));
      }
   }
   
   public UserCredentials getUserCredentials(String username, String password)
   {
      if ((username == null) || (password == null))
         return null;
      
      synchronized (userCredentials)
      {
         Enumeration e = userCredentials.elements();
         while (e.hasMoreElements())
         {
            UserCredentials creds = (UserCredentials)e.nextElement();
            if (creds.getUsername().equals(username) && creds.getPassword().equals(password))
               return creds;
         }
      }
      
      return null;
   }
   
   /**
    * Matches on username alone and returns the first entry added for it, even when several
    * passwords are stored under that name.
    */
   public UserCredentials getUserCredentials(String username)
   {
      if (username == null)
         return null;
      
      synchronized (userCredentials)
      {
         Enumeration e = userCredentials.elements();
         while (e.hasMoreElements())
         {
            UserCredentials creds = (UserCredentials)e.nextElement();
            if (creds.getUsername().equals(username))
               return creds;
         }
      }
      
      return null;
   }

   /**
    * Returns the first entry whose token equals the argument; a null argument matches nothing.
    */
   public UserCredentials getUserCredentialsByToken(String token)
   {
      if (token == null)
         return null;
      
      synchronized (userCredentials)
      {
         Enumeration e = userCredentials.elements();
         while (e.hasMoreElements())
         {
            UserCredentials creds = (UserCredentials)e.nextElement();
            if (creds.getToken().equals(token))
               return creds;
         }
      }
      
      return null;
   }

   /**
    * Duplicates are judged by IpcUtils.compareListeners rather than by reference, so registering
    * an equivalent listener twice leaves one entry.
    */
   public void addLocationListener(ZDAEventListener listener)
   {
      if (listener == null)
         return;
      
      synchronized (locationListeners)
      {
         Enumeration e = locationListeners.elements();
         while (e.hasMoreElements())
         {
            ZDAEventListener temp = (ZDAEventListener)e.nextElement();
            if (IpcUtils.compareListeners(temp, listener))
               return;            
         }
         
         locationListeners.addElement(listener);
      }
   }

   /**
    * Removes only the first equivalent listener and returns true; false is what lets Clients
    * report ERROR_CANT_FIND_LISTENER.
    */
   public boolean removeLocationListener(ZDAEventListener listener)
   {
      synchronized (locationListeners)
      {
         Enumeration e = locationListeners.elements();
         while (e.hasMoreElements())
         {
            ZDAEventListener temp = (ZDAEventListener)e.nextElement();
            
            if (IpcUtils.compareListeners(temp, listener))
            {
               locationListeners.removeElement(temp);
               Log.Debug("Client: Location listener removed from client " + clientID);
               return true;
            }
         }
      }
      
      return false;
   }
   
   public int getLocationListenerCount()
   {
      synchronized (locationListeners)
      {
         return locationListeners.size();
      }
   }
   
   /**
    * Each listener is called inside its own try block, so one that throws is logged and the rest
    * still get the update; every call runs while the listener list's lock is held.
    */
   public void sendLocationNotify(GeoLocation location)
   {
      synchronized (locationListeners)
      {
         Enumeration e = locationListeners.elements();
         while (e.hasMoreElements())
         {
            try
            {
               ZDAEventListener listener = (ZDAEventListener)e.nextElement();
               listener.onLocationUpdate(location.getApiGeoLocation());
            }
            catch (Exception ex)
            {
               Log.Exception("Exception sending location update to listener - " + ex.getMessage());
            }
         }
      }
   }
   
   /**
    * The listener is replaced on every call, so when a request is still running, a second caller
    * takes over its result and the first caller gets no reply. A running request only has its
    * accuracy or timeout changed for values other than -1. Otherwise a new LocationShot is built,
    * with -1 replaced by the LOCATION_ACCURACY or LOCATION_TIMEOUT setting.
    */
   public synchronized void locationShot(ZDAEventListener listener, int accuracy, int timeout)
   {
      locationShotListener = listener;
      
      if ((locationShot != null) && locationShot.isAlive())
      {
         if (accuracy != -1)
            locationShot.setRequiredAccuracy(accuracy);
         if (timeout != -1)
            locationShot.setTimeout(timeout);
      }
      else
      {
         if (accuracy == -1)
            accuracy = Agent.sharedInstance().getConfiguration().getIntSetting("LOCATION_ACCURACY");
         if (timeout == -1)
            timeout = Agent.sharedInstance().getConfiguration().getIntSetting("LOCATION_TIMEOUT");
         locationShot = new LocationShot(accuracy, timeout, 2, 4);
         // This object is registered before start so the shot's results reach onTimeout,
         // onCompleted or onError.
         locationShot.setLocationShotListener(this);
         locationShot.start();
      }
   }
   
   /**
    * Does nothing when no request exists or the last one has already finished.
    */
   public synchronized void abortLocationShot()
   {
      if ((locationShot != null) && locationShot.isAlive())
         locationShot.abort();
   }
   
   /** Timeout method, returns from LocationShot. */
   public void onTimeout()
   {
      // Send error to the client
      if (locationShotListener != null)
      {
         try
         {
            locationShotListener.onError(ApiConstants.ERROR_LOCATION_SHOT_TIMEOUT, "Location shot timed out before reaching required accuracy.");
         }
         catch (Exception e)
         {
            Log.Exception("Exception returning error to client - " + e.getMessage());
         }
      }
   }
   
   /** Success method, returns from LocationShot. */
   public void onCompleted(GeoLocation location)
   {
      // These callbacks are not synchronized and read locationShotListener as it stands when the
      // shot finishes; a null listener means the result is dropped.
      if (locationShotListener != null)
      {
         try
         {
            locationShotListener.onLocationShotResponse(location.getApiGeoLocation());
         }
         catch (Exception e)
         {
            Log.Exception("Exception returning location shot result to client - " + e.getMessage());
         }
      }
   }
   
   /** Failure method, returns from LocationShot. */
   public void onError(int code, String msg)
   {
      if (locationShotListener != null)
      {
         try
         {
            locationShotListener.onError(code, msg);
         }
         catch (Exception e)
         {
            Log.Exception("Exception returning error to client - " + e.getMessage());
         }
      }
   }
}
