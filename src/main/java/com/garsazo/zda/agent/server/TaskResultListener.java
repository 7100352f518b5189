package com.garsazo.zda.agent.server;

/**
 * Told the outcome of a ZosServerTask it was added to.
 */
public interface TaskResultListener
{
	/**
	 * @param cookie The value given with the listener in ZosServerTask.addListener
	 * @param success True if the task did its work
	 */
	public void taskCompleted(int cookie, boolean success);
}
