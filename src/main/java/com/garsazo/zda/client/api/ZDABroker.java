package com.garsazo.zda.client.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.garsazo.zda.agent.ZdaService;

import java.util.ArrayList;

public class ZDABroker implements ZDAEventService {

	/**
	 * Milliseconds the starter thread waits on `lock` for onServiceConnected after bindService
	 * succeeds.
	 */
	private static final int SERVICE_CONNECT_TIMEOUT = 5000;
	/**
	 * Milliseconds the starter thread sleeps after getting the proxy, before it runs the command.
	 */
	private static final int SERVICE_INIT_DELAY = 3000;

	private Context context;
	/**
	 * Guarded by `lock`; null before the first connection and again after a disconnect, which
	 * sends the next command down the bind path.
	 */
	private ZDAEventService zdaService = null;
	private Object lock = new Object();
	private static ZDABroker self = null;
	
	/**
	 * Local copies of the listeners the service accepted, each list guarded by its own monitor;
	 * used only to report a disconnect.
	 */
	private ArrayList<ZDAEventListener> messageCountListeners = new ArrayList<ZDAEventListener>();
	private ArrayList<ZDAEventListener> locationUpdateListeners = new ArrayList<ZDAEventListener>();

	/**
	 * Creates a shared instance of the ZDABroker
	 * 
	 * @param context is the context we want to create a Broker for 
	 * 
	 * @return the broker which represents the calling context
	 */
	public static synchronized ZDABroker sharedInstance(Context context) {
		// The first caller's context is kept for the process; contexts passed later are ignored.
		if (self == null) {
			self = new ZDABroker(context);
		}
		return self;
	}
	
	private ZDABroker(Context context){
		this.context = context;
	}
	
	/**
	 *  Check if the ZDA is running. We want to avoid multiple locks on the service variable so if 
	 *  someone requests it right after it has been set, that is fine
	 *  
	 * @return a reference to the service
	 */
	private ZDAEventService getServiceRef() {

		ZDAEventService svc = null;
		
		// The lock is held only for the read, not while a command runs.
		synchronized (lock) {
			svc = zdaService;
		}
		
		return svc;
	}
	
	/**
	 * Command the ZDA to do something
	 * 
	 * @param command is the ZDA command you want to execute
	 */
	private void executeCommandOnService(final ZDAServiceCommand command) {

		// Each call made while the proxy is null starts its own starter thread.
		ZDAEventService svc = getServiceRef();
		if (svc != null) {
			try {
				// Runs on the caller's thread; a RemoteException becomes an error callback rather
				// than propagating.
				command.executeCommand(svc);
			} catch (RemoteException ex) {
				command.reportError(ApiConstants.ERROR_SENDING_REQUEST_TO_SERVER, "Error connecting to ZDA service");
			}
		} else {

			// Service needs to be started, so do that off the calling thread
			Thread starter = new Thread() {
				public void run() {

					// The lock is held across startService and bindService; wait() releases it so
					// onServiceConnected can take it to set zdaService and notifyAll.
					synchronized (lock) {

						try {
							Intent service = new Intent(context, ZdaService.class);

							// Make sure the service is started, then bind to it
							context.startService(service);

							// If bindService returns false, or anything here throws, there is no
							// wait and the null check below reports the error.
							if (context.bindService(service, new ZDAServiceConnection(),
									Context.BIND_AUTO_CREATE)) {
								// Returns on notifyAll or after 5000 ms, whichever comes first; a
								// timeout leaves zdaService null.
								lock.wait(SERVICE_CONNECT_TIMEOUT);
							}
						} catch (Exception e) {
						}
					}

					// If service was successfully started and connected to,
					// then try again.

					ZDAEventService svc = getServiceRef();
					if (svc != null) {
						// Running on a different thread, so this is safe
						try {
							// On this path a command runs at least 3000 ms after the connection is
							// made.
							Thread.sleep(SERVICE_INIT_DELAY);
						} catch (InterruptedException e) {
							// Can safely ignore
						}
						try {
							command.executeCommand(svc);
						} catch (RemoteException ex) {
							command.reportError(ApiConstants.ERROR_SENDING_REQUEST_TO_SERVER,
									"Error connecting to ZDA service");
						}
					} else {
						command.reportError(ApiConstants.ERROR_SENDING_REQUEST_TO_SERVER, "Error connecting to ZDA service");
					}
				}
			};

			starter.start();
		}
	}

	// Register listener to inform us when the service connects
	private class ZDAServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName className, IBinder boundService) {
			synchronized (lock) {
				// ServiceConnection callbacks run on the main thread; notifyAll wakes every
				// starter thread waiting in lock.wait.
				zdaService = ZDAEventService.Stub.asInterface(boundService);
				lock.notifyAll();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			synchronized (lock) {
				// Cleared first so commands issued during the notifications below take the bind
				// path.
				zdaService = null;
			}
			// Call all our listeners to say we died.
			synchronized (messageCountListeners) {
				informListenersOfServiceDisconnect(messageCountListeners);
				messageCountListeners.clear();				
			}
			synchronized (locationUpdateListeners) {
				informListenersOfServiceDisconnect(locationUpdateListeners);
				locationUpdateListeners.clear();				
			}
		}

		private void informListenersOfServiceDisconnect(ArrayList<ZDAEventListener> listenerList) {
			for (ZDAEventListener listener : listenerList) {
				try {
					// Each listener gets an empty message; any exception is swallowed so the rest
					// are still told.
					listener.onError(ApiConstants.ERROR_SENDING_REQUEST_TO_SERVER, "");
				} catch (Exception ex) {
				} // Nothing we can do in this case
			}
		}
	}

	// We need to decouple the actual commands from the sending and error
	// reporting
	private class ZDAServiceCommand {

		/**
		 * May be null, in which case reportError drops the error silently.
		 */
		ZDAEventListener listener = null;

		public ZDAServiceCommand(ZDAEventListener listener) {
			this.listener = listener;
		}

		/**
		 * A no-op here; each public method overrides it in an anonymous subclass with a single
		 * service call.
		 */
		public void executeCommand(ZDAEventService service) throws RemoteException {
		}

		public void reportError(int errorCode, String message) {

			if (listener != null) {
				try {
					listener.onError(errorCode, message);
				} catch (RemoteException e) {
					// The calling process has died
				}
			}
		}
	}

	public void authenticateUser(final String userName, final String password, final ZDAEventListener listener) throws RemoteException {

		executeCommandOnService(new ZDAServiceCommand(listener) {
			public void executeCommand(ZDAEventService service) throws RemoteException {
				service.authenticateUser(userName, password, listener);
			}
		});
	}

	public void requestLocationShot(final String userToken, final int accuracy, final int timeout,
			final ZDAEventListener listener) throws RemoteException {

		executeCommandOnService(new ZDAServiceCommand(listener) {
			public void executeCommand(ZDAEventService service) throws RemoteException {
				service.requestLocationShot(userToken, accuracy, timeout, listener);
			}
		});
	}

	public void addLocationUpdateListener(final String userToken, final ZDAEventListener listener) throws RemoteException {

		executeCommandOnService(new ZDAServiceCommand(listener) {
			public void executeCommand(ZDAEventService service) throws RemoteException {
				service.addLocationUpdateListener(userToken, listener);
				// Recorded only after the remote call returns, since a RemoteException skips this;
				// contains() keeps at most one entry per listener as equals judges.
				synchronized (locationUpdateListeners) {
					if (!locationUpdateListeners.contains(listener)) {
						locationUpdateListeners.add(listener);
					}
				}
			}
		});
	}

	public void removeLocationUpdateListener(final String userToken, final ZDAEventListener listener) throws RemoteException {

		executeCommandOnService(new ZDAServiceCommand(listener) {
			public void executeCommand(ZDAEventService service) throws RemoteException {
				service.removeLocationUpdateListener(userToken, listener);
				synchronized (locationUpdateListeners) {
					// Runs only after the remote removal succeeds; removing a listener not in the
					// list does nothing.
					locationUpdateListeners.remove(listener);
				}
			}
		});
	}

	public void addMessageCountUpdatesListener(final String userToken, final ZDAEventListener listener) throws RemoteException {

		executeCommandOnService(new ZDAServiceCommand(listener) {
			public void executeCommand(ZDAEventService service) throws RemoteException {
				service.addMessageCountUpdatesListener(userToken, listener);
				synchronized (messageCountListeners) {
					if (!messageCountListeners.contains(listener)) {
						messageCountListeners.add(listener);
					}
				}				
			}
		});
	}

	public void removeMessageCountUpdateListener(final String userToken, final ZDAEventListener listener) throws RemoteException {

		executeCommandOnService(new ZDAServiceCommand(listener) {
			public void executeCommand(ZDAEventService service) throws RemoteException {
				service.removeMessageCountUpdateListener(userToken, listener);
				synchronized (messageCountListeners) {
					messageCountListeners.remove(listener);
				}
			}
		});
	}

	private class ZDAServiceCommandSendXml extends ZDAServiceCommand {

		private String userToken;
		private String xml;
		/**
		 * Stays -1 until executeCommand has run and the service has returned an id.
		 */
		public int requestID = -1;
		
		public ZDAServiceCommandSendXml(String userToken, String xml, ZDAEventListener listener) {
			super(listener);
			this.userToken = userToken;
			this.xml = xml;
		}
		public void executeCommand(ZDAEventService service) throws RemoteException {
			requestID = service.sendXml(userToken, xml, listener);
		}
	}	
	public int sendXml(final String userToken, final String xml, final ZDAEventListener listener) throws RemoteException {
		
		ZDAServiceCommandSendXml command = new ZDAServiceCommandSendXml(userToken, xml, listener);
		 executeCommandOnService(command);
		 // Holds the service's id only when the proxy was already set and the command ran on this
		 // thread. When the starter thread is used, or the call failed, this returns -1.
		 return command.requestID;
	}

	public void cancelXmlRequest(final String usertoken,final int requestId, final ZDAEventListener listener) throws RemoteException {
		executeCommandOnService(new ZDAServiceCommand(listener) {
			public void executeCommand(ZDAEventService service) throws RemoteException {
				service.cancelXmlRequest(usertoken, requestId, listener);
			}
		});
	}	
	
	public void getVersion(final ZDAEventListener listener) throws RemoteException {

		executeCommandOnService(new ZDAServiceCommand(listener) {
			public void executeCommand(ZDAEventService service) throws RemoteException {
				service.getVersion(listener);
			}
		});
	}

	public void getProperty(final String usertoken, final String property, final ZDAEventListener listener) throws RemoteException {

		executeCommandOnService(new ZDAServiceCommand(listener) {
			public void executeCommand(ZDAEventService service) throws RemoteException {
				service.getProperty(usertoken, property, listener);
			}
		});
	}

	public void setProperty(final String usertoken, final String property, final String value, final ZDAEventListener listener)
			throws RemoteException {

		executeCommandOnService(new ZDAServiceCommand(listener) {
			public void executeCommand(ZDAEventService service) throws RemoteException {
				service.setProperty(usertoken, property, value, listener);
			}
		});
	}

	public void toggleLocation(final String usertoken,final boolean toggleState, final ZDAEventListener listener) throws RemoteException {
		
		executeCommandOnService(new ZDAServiceCommand(listener) {
			public void executeCommand(ZDAEventService service) throws RemoteException {
				service.toggleLocation(usertoken,toggleState, listener);
			}
		});
	}

	public IBinder asBinder()
	{
		// The broker is not backed by a binder
		return null;
	}
}
