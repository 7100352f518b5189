package com.garsazo.zda.agent.server;

/**
 * A task that is assigned to the ZosServer. The server maintains a queue of tasks to be processed.
 *
 */
public interface ZosServerTask
{
	public void addListener(TaskResultListener listener, int cookie);
	/**
	 * Tasks run one at a time, in queue order, on the ZosServer worker thread.
	 */
	public void execute();
}
