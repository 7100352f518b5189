package com.garsazo.zda.agent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.garsazo.platform.AndroidClassFactory;
import com.garsazo.platform.Platform;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.device.DeviceInfoImpl;
import com.garsazo.platform.util.AndroidUtils;
import com.garsazo.zda.client.api.ApiConstants;
import com.garsazo.zda.client.api.ZDAEventListener;
import com.garsazo.zda.client.api.ZDAEventService;

/**
 * ZDAAgent service spawned by Android application
 * Assumes applications has registered for basic permissions
 * 
 */
public class ZdaService extends Service {

	/**
	 * Runs once when the class loads, so a platform factory exists before any service callback
	 * touches platform classes; an already installed factory is kept.
	 */
	static
	{
		// Install the Android class factory if no factory has been set yet
		if (Platform.getFactory()==null)
		{
			Platform.setFactory(new AndroidClassFactory());
		}
	}

	/**
	 * Amount of time after started service waits for phone to initialize before entering service loop
	 */
	private static final int START_FROM_BOOT_DELAY = 10000;
	/**
	 * In milliseconds: the boot delay is 10 s and the create delay is 15 s.
	 */
	private static final int START_FROM_CREATE_DELAY = 15000;

	/**
	 * List of permissions needed for Agent
	 */
	private static final String[] REQUIRED_PERMISSIONS = new String[] { "android.permission.INTERNET",
		"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION", 
		"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_WIFI_STATE",
		"android.permission.CHANGE_WIFI_STATE", "android.permission.RECEIVE_BOOT_COMPLETED",
		"android.permission.WRITE_SMS", "android.permission.SEND_SMS", "android.permission.WAKE_LOCK",
		"android.permission.READ_SMS", "android.permission.RECEIVE_SMS"};

	/**
	 * Setting that specifies whether ZDA service is currently running or not. 
	 */
	public static final String ZDA_ACTIVE_SETTING = "ZDA_ACTIVE";

	/**
	 * Worker Object to create an agent
	 */
	InitializeAgent initAgent = new InitializeAgent();
	
	/**
	 * Handler for service used for delaying service initialization
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Used to store the next XML request id
	 */
	private static int nextXmlRequestId = 0;
	
	/**
	 * Reports whether the permissions check has passed or not
	 */
	private boolean permissionsGranted = false;
	
	/**
	 * Will hold list of missing permissions
	 */
	private String missingPermissions = "";
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before the delayed initAgent run, which reads the application context back
		// through AndroidUtils.
		AndroidUtils.setApplicationContext(getApplicationContext());
		AndroidUtils.setServiceHandler(mHandler);
		// Run initAgent after a delay so the phone has a chance to finish initializing
		mHandler.postDelayed(initAgent, START_FROM_CREATE_DELAY);
	}
	
	@Override
	public void onDestroy() {
		// A start still waiting for its delay never comes. Shuts the agent down before battery and
		// signal listening stop and the service is torn down.
		mHandler.removeCallbacks(initAgent);
		Agent.sharedInstance().uninitialize();
		DeviceInfoImpl.stopListeningForBatteryUpdates();
		DeviceInfoImpl.stopListeningForSignalUpdates();
		super.onDestroy();
	}

	/**
	 * @see android.app.Service#onStart
	 */    
	@Override
	public void onStart(Intent intent, int startId) {
		// Both start callbacks route here. onStartCommand is overridden without calling super, so
		// the system does not also reach onStart through it.
		super.onStart(intent, startId);
		Log.Debug("ZdaService : onStart()");
		handleStart(intent);
	}
	
	/** 
	 * @see android.app.Service#onStartCommand(Intent intent, int flags, int startId)
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.Debug("ZdaService : onStartCommand()");
		handleStart(intent);
		// Sticky restarts can redeliver a null intent, which is why handleStart accepts null.
		return START_STICKY;
	}

	/**
	 * Does the actual work of handling service startup
	 * Submits initAgent to the handler after a delay when started from boot, otherwise runs it directly
	 * @param intent Can be null
	 */
	protected void handleStart(Intent intent) {
		// Check to see if the service is being restarted after boot needs to wait a while longer
		boolean fromBoot = false;
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				// An absent "boot" extra reads as false, so only an explicit true counts as a boot
				// start.
				fromBoot = extras.getBoolean("boot");
			}
		}
		Log.Debug("fromBoot = " + fromBoot);
		// If the boot-delayed post is refused, init runs now instead of never. initAgent may
		// already be queued from onCreate, and its initialized flag makes every run after the
		// first a no-op.
		if (!fromBoot || !mHandler.postDelayed(initAgent, START_FROM_BOOT_DELAY))
		{
			initAgent.run();
		}
	}
	
	/**
	 * Class responsible for starting agent. Is submitted to a Handler so that it can
	 * be delayed if needed. If an agent has already been initialized does not attempt
	 * to initialize it again.
	 * 
	 */
	private class InitializeAgent implements Runnable {
		/**
		 * Is this instance already initialized
		 */
		private boolean initialized = false;
		
		/**
		 * Invoked by handler to initialize the agent
		 */
		public synchronized void run() {
			// check to see if we've already been initialized
			if (!initialized)
			{
				// we're being initialized
				initialized = true;
				
				// Note ZDA is active
				try
				{
					// Failures writing the active flag are swallowed so initialization still
					// proceeds.
					Context appCtx = AndroidUtils.getApplicationContext();
					SharedPreferences prefs = appCtx.getSharedPreferences("ZDASettings", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(ZDA_ACTIVE_SETTING, true);
					editor.commit();
				}
				catch (Exception ex) {}

				// Verify that the service was given all needed permissions
				StringBuffer buffMissingPermissions = new StringBuffer();
				// Fills the buffer with the names of missing permissions, which the binder methods
				// later report to clients.
				permissionsGranted = AndroidUtils.checkPermissions( REQUIRED_PERMISSIONS, buffMissingPermissions );
				missingPermissions = buffMissingPermissions.toString();
				// Without all permissions the agent is never initialized. Since initialized is
				// already true, later runs in this service instance do not retry.
				if (permissionsGranted)
				{
					// turn on battery and signal events
					DeviceInfoImpl.startListeningForBatteryUpdates();
					DeviceInfoImpl.startListeningForSignalUpdates();

					// check to see if the LOCATION_SERVICES_ENABLED property has been set in the
					// preferences.  If so, save that state accordingly and delete that property
					// from the preferences.
					try
					{
						Context appCtx = AndroidUtils.getApplicationContext();
						SharedPreferences prefs = appCtx.getSharedPreferences("ZDASettings", Context.MODE_PRIVATE);
						// The preference is copied into the persistent properties once and then
						// removed, so a later start does not reapply it. Exceptions, including a
						// value stored under another type, are swallowed.
						if (prefs.contains("LOCATION_SERVICES_ENABLED"))
						{
							boolean locationStateEnabled = prefs.getBoolean("LOCATION_SERVICES_ENABLED", true);
							Properties props = new Properties();
							props.load();
							props.setPersistableProperty(Properties.PROPERTY_LOCATION_ENABLED, locationStateEnabled?"true":"false");
							SharedPreferences.Editor editor = prefs.edit();
							editor.remove("LOCATION_SERVICES_ENABLED");
							editor.commit();
						}
					}
					catch (Exception ex) {}
	
					// Initialize agent
					Agent.sharedInstance().initialize();
				}
			}
		} // end of run()
	} // end of InitializeAgent Class
	
	
	/**
	 * Returns whether the app has been granted the right permissions
	 * @param listener If the permissions check has failed, error will be returned to this listener
	 * @return wheather permission was granted
	 */
	private boolean permissionsGranted( ZDAEventListener listener )
	{
		// Each failed check reports ERROR_GENERIC with the missing list. Exceptions thrown by the
		// listener are dropped, so the caller just sees a silent return.
		if ( permissionsGranted )
		{
			return true;
		}
        if (listener!=null)
        {
            try
            {
                listener.onError(ApiConstants.ERROR_GENERIC,"The following permissions are missing - " + missingPermissions);
            }
            catch(Exception e) { } // do nothing
        }
		return false;
	}
	
	/**
	 * Return endpoint to service binding
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Every client binds to this same stub, so its state, including the request id lock, is
		// shared.
		return localBind;
	}

    /**
     * Interface to ZDA
     * 
     */
    private final ZDAEventService.Stub localBind = new ZDAEventService.Stub() {

        /**
         * Get the version of the agent
         * @param listener
         * @throws RemoteException
         */
		public void getVersion(ZDAEventListener listener) throws RemoteException {
			// Unlike the other calls, version lookup skips the permission check.
			Clients clients = Agent.sharedInstance().getClients();
			if (clients != null)
			{
				clients.getVersion(listener);
			}
			else if (listener != null)
			{
                // ERROR_GENERIC with an empty message means the agent has no clients. A
                // RemoteException from the listener propagates to the binder caller.
                listener.onError(ApiConstants.ERROR_GENERIC,"");
			}
		}

        /**
         * Return the property of the given name
         * @param usertoken
         * @param name
         * @param listener
         * @throws RemoteException
         */
		public void getProperty(String usertoken, String name,
				ZDAEventListener listener) throws RemoteException {
            if ( !ZdaService.this.permissionsGranted(listener) )
                return;
            
			Clients clients = Agent.sharedInstance().getClients();
			if (clients != null)
			{
                // The caller's process id, as a string, is passed alongside the token to identify
                // the client.
                clients.getProperty(String.valueOf(Binder.getCallingPid()),usertoken, name, listener);
			}
			else if (listener != null)
			{
                listener.onError(ApiConstants.ERROR_GENERIC,"");
			}
		}

        /**
         * Sets the property of the given name to the given value
         * @param usertoken
         * @param name
         * @param value
         * @param listener
         * @throws RemoteException
         */
		public void setProperty(String usertoken, String name,
				String value, ZDAEventListener listener) throws RemoteException {
            if ( !ZdaService.this.permissionsGranted(listener) )
                return;
            
			Clients clients = Agent.sharedInstance().getClients();
			if (clients != null)
			{
                clients.setProperty(String.valueOf(Binder.getCallingPid()),usertoken, name, value, listener);
			}
			else if (listener != null)
			{
                listener.onError(ApiConstants.ERROR_GENERIC,"");
			}
		}

        /**
         * Authenticate user
         * @param usr
         * @param pwd
         * @param listener
         * @throws RemoteException
         */
		public void authenticateUser(String usr, String pwd,
                ZDAEventListener listener) throws RemoteException {
            if ( ! ZdaService.this.permissionsGranted(listener) )
            {
                return;
            }
			
			Clients clients = Agent.sharedInstance().getClients();
			if (clients != null)
			{
                clients.authenticateUser(String.valueOf(Binder.getCallingPid()),usr, pwd, listener);
			}
			else if (listener != null)
			{
                listener.onError(ApiConstants.ERROR_GENERIC,"");
			}
		}
		
        /**
         * Sends the specified XML block to the server
         * @param usr
         * @param xml
         * @param listener
         * @throws RemoteException
         */
		public int sendXml(String usr, String xml,
                ZDAEventListener listener) throws RemoteException {
            if ( !ZdaService.this.permissionsGranted(listener) )
            {
                // -1 signals failure both here and when no clients exist. Any other value comes
                // from clients.sendXml.
                return -1;
            }
			int requestId = 0;
			// get a new request id
			synchronized (this)
			{
				requestId = nextXmlRequestId++;
			}
            Clients clients = Agent.sharedInstance().getClients();
            if (clients != null)
            {
            	return clients.sendXml(String.valueOf(Binder.getCallingPid()), usr, requestId, xml, listener);
            }
            else if (listener != null)
            {
                listener.onError(ApiConstants.ERROR_GENERIC,"");
            }
            return -1;
		}
		
		/**
		 * Requests a one-time location update - location shot
		 */
		public void requestLocationShot(String usr, int highestAcceptedAccuracy, int timeoutSeconds, ZDAEventListener listener) throws RemoteException
		{
			if ( ! ZdaService.this.permissionsGranted(listener) )
				return;

			Clients clients = Agent.sharedInstance().getClients();
			if (clients != null)
			{
				clients.requestLocationShot(String.valueOf(Binder.getCallingPid()), usr, highestAcceptedAccuracy, timeoutSeconds, listener);
			}
			else if (listener != null)
			{
				listener.onError(ApiConstants.ERROR_GENERIC,"");
			}
			
		}

		/**
         * Adds a listener for location update events from a client
         * @param usr Client token
         * @param listener ZDAEventListener
         * @throws RemoteException
         */
        public void addLocationUpdateListener( String usr, ZDAEventListener listener ) throws RemoteException
        {
            if ( ! ZdaService.this.permissionsGranted(listener) )
            {
                return;
            }

            Clients clients = Agent.sharedInstance().getClients();
            if (clients != null)
            {
            	clients.addLocationUpdateListener(String.valueOf(Binder.getCallingPid()), usr, listener);
            }
            else if (listener != null)
            {
                listener.onError(ApiConstants.ERROR_GENERIC,"");
            }
        }

        /**
         * Removes the specified listener thus stopping location update events
         * @param usr Client token
         * @param listener ZDAEventListener
         * @throws RemoteException
         */
        public void removeLocationUpdateListener( String usr, ZDAEventListener listener ) throws RemoteException
        {
            if ( ! ZdaService.this.permissionsGranted(listener) )
            {
                return;
            }

            Clients clients = Agent.sharedInstance().getClients();
            if (clients != null)
            {
            	clients.removeLocationUpdateListener(String.valueOf(Binder.getCallingPid()), usr, listener);
            }
            else if (listener != null)
            {
                listener.onError(ApiConstants.ERROR_GENERIC,"");
            }
        }

        /**
         * Add a listener for message count updates from a client
         * @param usr Client token
         * @param listener ZDAEventListener
         * @throws RemoteException
         */
        public void addMessageCountUpdatesListener( String usr, ZDAEventListener listener ) throws RemoteException
        {
            if ( ! ZdaService.this.permissionsGranted(listener) )
            {
                return;
            }

            Clients clients = Agent.sharedInstance().getClients();
            if (clients != null)
            {
            	clients.addMessageCountUpdatesListener(String.valueOf(Binder.getCallingPid()),usr, listener);
            }
            else if (listener != null)
            {
                listener.onError(ApiConstants.ERROR_GENERIC,"");
            }
        }

        /**
         * Removes the specified listener thus stopping message count update events
         * @param usr
         * @param listener ZDAEventListener
         * @throws RemoteException
         */
        public void removeMessageCountUpdateListener( String usr, ZDAEventListener listener ) throws RemoteException
        {
            if ( ! ZdaService.this.permissionsGranted(listener) )
            {
                return;
            }

            Clients clients = Agent.sharedInstance().getClients();
            if (clients != null)
            {
            	clients.removeMessageCountUpdateListener(String.valueOf(Binder.getCallingPid()), usr, listener);
            }
            else if (listener != null)
            {
                listener.onError(ApiConstants.ERROR_GENERIC,"");
            }
        }

		public void cancelXmlRequest(String usr, int id,
				ZDAEventListener listener) throws RemoteException {
            if ( !ZdaService.this.permissionsGranted(listener) )
            {
                return;
            }			
            Clients clients = Agent.sharedInstance().getClients();
            if (clients != null)
            {
            	clients.cancelXmlRequest(String.valueOf(Binder.getCallingPid()),usr, id, listener);
            }
            else if (listener != null)
            {
                listener.onError(ApiConstants.ERROR_GENERIC,"");
            }
		}

		public void toggleLocation(String usr, boolean enable, ZDAEventListener listener) throws RemoteException
		{
            if ( !ZdaService.this.permissionsGranted(listener) )
            {
                return;
            }			

            boolean isAuthenticated = false;
            Clients clients = Agent.sharedInstance().getClients();
            if (clients != null)
            {
            	// With no clients, isAuthenticated stays false and the caller gets the token
            	// error.
            	isAuthenticated = clients.isTokenAuthorized(String.valueOf(Binder.getCallingPid()), usr);
            }
            if (!isAuthenticated)
            {
            	try
            	{
            		if (listener != null)
            		{
            			listener.onError(ApiConstants.ERROR_NOT_AUTHENTICATED, "Security token not authenticated.");
            		}
            	}
            	catch(Exception ex) 
            	{
            		Log.Exception("Exception returning error to client - " + ex.getMessage());
            	}
            }
            else
            {
            	try
            	{
            		Properties props = clients.getProperties();
            		boolean success = props.setProperty(Properties.PROPERTY_LOCATION_ENABLED, (enable?"true":"false"), false);
            		try
            		{
            			if (listener != null)
            			{
            				if (success)
            				{
            					if (enable) {listener.onComplete(ApiConstants.ACTION_LOCATION_TOGGLE_ON, null);} 
            					else { listener.onComplete(ApiConstants.ACTION_LOCATION_TOGGLE_OFF, null); }
            				}
            				else
            				{
        						listener.onError(ApiConstants.ERROR_GENERIC, "Failed to update property");
            				}
            			}
            		}
            		catch (Exception ex)
            		{
                		Log.Exception("Exception returning error to client - " + ex.getMessage());
            		}
            	}
            	catch(Exception ex)
            	{
            		// Exceptions from reading or setting the property reach the client as ERROR_GENERIC
            		// with the exception message.
            		if (listener != null)
            		{
	            		try
	            		{
	            			listener.onError(ApiConstants.ERROR_GENERIC, ex.getMessage()); 
	            		}
	            		catch(Exception exx) 
	            		{
	                		Log.Exception("Exception returning error to client - " + exx.getMessage());
	            		}
            		}
            	}
            } // was able to get user and was authorized
		} // end of toggleLocation()

    }; // end of localBind

}
