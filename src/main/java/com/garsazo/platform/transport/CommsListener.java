package com.garsazo.platform.transport;

/**
 * Receives the results and incoming messages of a CommsProvider.
 */
public interface CommsListener {
	/**
	 * The outcome of one sendMessage call.
	 */
	public void messageSent(boolean success);

	public void pushMessageReceived(String body);

	/**
	 * @return True if the message was meant for this listener and has been handled
	 */
	public boolean SMSMessageReceived(String from, String body);
}
