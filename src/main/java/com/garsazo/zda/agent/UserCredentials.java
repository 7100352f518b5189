/*
 * Holds one user's login name, password and current session token, together with a list of
 * listeners that receive unread message counts. Add and remove match listeners through
 * IpcUtils.compareListeners rather than object identity. sendMessageNotify delivers a count to
 * every registered listener. All three lock the listener vector, so registration and delivery
 * never interleave.
 */
package com.garsazo.zda.agent;

import com.garsazo.platform.debug.Log;
import com.garsazo.platform.ipc.IpcUtils;
import com.garsazo.zda.client.api.ZDAEventListener;

import java.util.Enumeration;
import java.util.Vector;

/**
 * UserCredentials - Class which holds the credentials of a user.
 * A user is basically just a login and a password. 
 */
public class UserCredentials
{
	private String username = null;
	private String password = null;
	private String token = null;
	
	/**
	 * Only accessed while holding its own monitor.
	 */
	private Vector messageListeners = null; // List of objects which implement ZDAEventListener
	
	/**
	 * Constructor
	 * @param username
	 * @param password
	 * @param token
	 */
	public UserCredentials(String username, String password, String token)
	{
		this.username = username;
		this.password = password;
		this.token = token;
		
		messageListeners = new Vector();
	}
	
	public String getUsername()
	{
		return username;
	}
	
	public String getPassword()
	{
		return password;
	}	
	
	/**
	 * Get the logged on token.
	 * @return String representing mobile token, or null of logged off
	 */
	public String getToken()
	{
		return token;
	}
	
	/**
	 * Set the logged on token.  Clear the token with null.
	 * @param newToken String representing the new mobile token
	 */
	public void setToken(String newToken)
	{
		token = newToken;
	}
	
	/**
	 * Check if the given callers credentials provide special privileges
	 * @return True if the user is privileged
	 */
	public boolean isPrivileged()
	{
		// All three fields must be non-null, so a user whose token was cleared is never
		// privileged. The token's content is not compared, only the fixed username and password
		// literals.
		if (username == null || password == null || token == null)
			return false;
		else
		if (username.equals("<PRIVILEGED_USERNAME>") && password.equals("<PRIVILEGED_PASSWORD>"))
			return true;
		
		return false;
	}
	
	/**
	 * Add an object which will be notified of any message status change for the user of this credential.
	 * @param listener Object implementing ZDAEventListener
	 */
	public void addMessageListener(ZDAEventListener listener)
	{
		if (listener == null)
			return;
		
		synchronized (messageListeners)
		{
			Enumeration e = messageListeners.elements();
			while (e.hasMoreElements())
			{
				ZDAEventListener registered = (ZDAEventListener)e.nextElement();
				// A listener that compareListeners says matches an existing one is not added a
				// second time.
				if (IpcUtils.compareListeners(registered, listener))
				{
					// May have already been registered, just return.
					return;
				}
			}
			
			messageListeners.addElement(listener);
		}
	}
	
	/**
	 * Returns true only when a matching listener was found and removed. Because additions skip
	 * duplicates, at most one entry matches.
	 */
	public boolean removeMessageListener(ZDAEventListener listener)
	{
		synchronized(messageListeners)
		{
			Enumeration e = messageListeners.elements();
			while (e.hasMoreElements())
			{
				ZDAEventListener registered = (ZDAEventListener)e.nextElement();
				if (IpcUtils.compareListeners(registered, listener))
				{
					// Returning right after the removal means the enumeration never continues over
					// the changed vector.
					messageListeners.removeElement(registered);
					Log.Debug("UserCredentials: Message listener removed");
					return true;
				}
			}
			return false;
		}
	}
	
	public void sendMessageNotify(int unreadMessageCount)
	{
		synchronized(messageListeners)
		{
			Enumeration e = messageListeners.elements();
			while (e.hasMoreElements())
			{
				// The try sits inside the loop, so one failing listener does not stop delivery to
				// the rest.
				try
				{
					ZDAEventListener listener = (ZDAEventListener)e.nextElement();
					listener.onMessageNotify(unreadMessageCount);					
				}
				catch (Exception ex)
				{
					Log.Exception("Exception sending message count update to listener - " + ex.getMessage());
				}
			}
		}
	}
}
