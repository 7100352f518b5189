/*
 * Runs one worker thread that takes server tasks off a first-in, first-out queue and executes them
 * one at a time, and also owns the SMS, push and email providers. Public request methods such as
 * register() or sendXML() only build a task and enqueue it, so they return at once; run() blocks
 * in getTaskFromQueue() until a task arrives. Each queued task holds one platform wakelock from
 * enqueue until it has run or been discarded. Incoming SMS and push traffic goes to one shared
 * SmsAndPushParser.
 */
package com.garsazo.zda.agent.server;

import com.garsazo.platform.Platform;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.transport.CommsListener;
import com.garsazo.platform.transport.CommsProvider;
import com.garsazo.platform.util.PlatUtils;
import com.garsazo.zda.agent.Client;
import com.garsazo.zda.client.api.ZDAEventListener;

import java.util.Vector;

/**
 * The main ZOS server thread. It handles all requests from the Agent to the server.
 *
 */
public class ZosServer implements Runnable
{
	private Thread thread = null;
	/**
	 * volatile so the worker sees terminate()'s false without taking a lock; the run loop checks
	 * it between tasks.
	 */
	volatile boolean threadRunning = false;
	/**
	 * Pending tasks in arrival order; it is also the monitor for every queue access and for the
	 * wait/notify between callers and the worker.
	 */
	private Vector taskQueue = null;
	private CommsProvider sms = null;
	private CommsProvider push = null;
	private CommsProvider email = null;
	private SmsAndPushParser parser = null;
	
	public ZosServer()
	{
		taskQueue = new Vector();
		sms = Platform.getFactory().createSmsProvider();
		push = Platform.getFactory().createPushProvider();
		email = Platform.getFactory().createEmailProvider();
		parser = new SmsAndPushParser();
	}
	
	public void start()
	{
		// A new thread is made on the first call or if the previous one has died, so a second
		// start() does not create a second worker; the SMS registration below still runs on every
		// call.
		if(!threadRunning || !thread.isAlive())
		{
			thread = new Thread(this);
			threadRunning = true;
			thread.start();
		}
		sms.registerForService();
		sms.startListening(parser);
	}
	
	/**
	 * Queued tasks are dropped first so their wakelocks are released. The flag is cleared before
	 * the interrupt, so a worker blocked in wait() wakes, logs the InterruptedException and leaves
	 * the loop; terminate() does not wait for a task that is already running.
	 */
	public void terminate()
	{
		clearQueue();
		threadRunning = false;
		if (thread != null)
			thread.interrupt();
		sms.stopListening();
		push.stopListening();
	}

	/**
	 * start() sets up SMS only; push is registered and started through this method and
	 * startListeningForPush().
	 */
	public boolean registerForPushService()
	{
		return push.registerForService();
	}
	
	public void startListeningForPush()
	{
		push.startListening(parser);
	}
	
	/**
	 * When the provider, number or payload is null, failure goes straight to the listener and the
	 * provider is not called; a null listener is skipped.
	 */
	public void sendSmsMessage(String number, String payload, CommsListener resultListener)
	{
		if (sms != null && number != null && payload != null)
			sms.sendMessage(number, payload, resultListener);
		else
		{
			if (resultListener != null)
				resultListener.messageSent(false);
		}
	}

	public void sendEmailMessage(String address, String payload, CommsListener resultListener)
	{
		if (email != null && address != null && payload != null)
			email.sendMessage(address, payload, resultListener);
		else
		{
			if (resultListener != null)
				resultListener.messageSent(false);
		}
	}	
	
	private void addTaskToQueue(ZosServerTask newTask)
	{
		synchronized (taskQueue)
		{
			// One wakelock is acquired per queued task. It is released once, either after the task
			// runs or when clearQueue() or cancelSendXML() discards it.
			PlatUtils.acquireWakelock();
			taskQueue.addElement(newTask);
			// The queue has one consumer thread, so one notify() per added task is enough to wake
			// it.
			taskQueue.notify();
		}
	}

	private ZosServerTask getTaskFromQueue() throws InterruptedException
	{
		ZosServerTask newTask;

		synchronized (taskQueue)
		{
			// A loop rather than an if, so a wakeup that finds the queue empty, such as after
			// clearQueue(), goes back to waiting.
			while (taskQueue.isEmpty())
			{
				taskQueue.wait();
			}
			newTask = (ZosServerTask) taskQueue.firstElement();
			taskQueue.removeElementAt(0);
		}
		return newTask;
	}

	public void clearQueue()
	{
		synchronized (taskQueue)
		{
			// One release per discarded task, matching the acquire in addTaskToQueue(), done
			// before the elements are removed.
			for(int loop = 0; loop < taskQueue.size(); loop++) {
				PlatUtils.releaseWakelock();
			}
			taskQueue.removeAllElements();
		}
	}

	public void run()
	{
		while (threadRunning)
		{
			try
			{
				// The finally block releases this task's wakelock even if execute() throws; the
				// exception is then logged and the loop goes on to the next task.
				ZosServerTask task = getTaskFromQueue();
				try
				{
					task.execute();
				}
				finally
				{
					PlatUtils.releaseWakelock();
				}
			}
			catch (InterruptedException ie)
			{
				Log.Exception("ZosServer: InterruptedException - " + ie.getMessage());
			}
			catch (Exception e)
			{
				Log.Exception("ZosServer: Exception processing task - " + e.getMessage());
			}
		}
	}
	
	
	public void getConfiguration()
	{
		ZosServerTask task = new GetConfigurationTask();
		addTaskToQueue(task);		
	}
	
	public void register()
	{
		ZosServerTask task = new RegisterTask();
		addTaskToQueue(task);
	}	
	
	/**
	 * populate() runs on the caller's thread before queueing; if it or the constructor throws, the
	 * error is logged, nothing is queued and no wakelock is taken.
	 */
	public void locationUpdate(TaskResultListener listener, int cookie, int requestedAccuracy, int smsFallbackOption, int reason)
	{
		try
		{
			LocationUpdateTask task = new LocationUpdateTask(requestedAccuracy, smsFallbackOption, reason);
			task.addListener(listener, cookie);
			task.populate();
			addTaskToQueue(task);
		}
		catch(Exception e)
		{
			Log.Exception("ZosServer: locationUpdate() exception - " + e.getMessage());
		}
	}

	public void flushLocationCache()
	{
		ZosServerTask task = new FlushLocationCacheTask();
		addTaskToQueue(task);
	}
	
	public void checkForMessages()
	{
		ZosServerTask task = new CheckForMessagesTask();
		addTaskToQueue(task);
	}
	
	public void devicePushRegistration()
	{
		ZosServerTask task = new DevicePushRegistrationTask();
		addTaskToQueue(task);
	}
	
	public void pushRegistration()
	{
		ZosServerTask task = new PushRegistrationTask();
		addTaskToQueue(task);
	}
	
	public void deviceInfo()
	{
		DeviceInfoTask task = new DeviceInfoTask();
		addTaskToQueue(task);
	}	
	
	public void sendXML(String clientID, String user, String password, int reqId, String xml, ZDAEventListener listener)
	{
		SendXMLTask task  = new SendXMLTask(clientID, user, password, reqId, xml, listener);
		addTaskToQueue(task);
	}
	
	/**
	 * Removes only the first pending SendXMLTask that matches; a task the worker has already taken
	 * is not affected. The exact-class test skips subclasses of SendXMLTask.
	 */
	public void cancelSendXML(String clientID, int requestID)
	{
		synchronized(taskQueue)
		{
			for(int i=0; i<taskQueue.size(); i++)
			{
				ZosServerTask task = (ZosServerTask)taskQueue.elementAt(i);
				if(task.getClass().equals(SendXMLTask.class))
				{
					SendXMLTask xmlTask = (SendXMLTask)task;
					if(xmlTask.matchesRequest(clientID, requestID))
					{
						taskQueue.removeElementAt(i);
						// Its wakelock goes with it, as in clearQueue()
						PlatUtils.releaseWakelock();
						return;
					}					
				}
			}
		}
	}

	public void validateCredentials(Client client, String user, String password, ZDAEventListener listener)
	{
		CredentialValidationTask task = new CredentialValidationTask(client, user, password, listener);
		addTaskToQueue(task);
	}
	
	public void sendLog()
	{
		SendLogTask task = new SendLogTask();
		addTaskToQueue(task);
	}
}
