package com.garsazo.platform.transport;

/**
 * A message transport: SMS, push or e-mail.
 */
public interface CommsProvider {
	/**
	 * @return True if the transport accepted the registration request
	 */
	public boolean registerForService();

	public void startListening(CommsListener listener);

	public void stopListening();

	/**
	 * The outcome reaches resultListener.messageSent once it is known.
	 */
	public void sendMessage(String to, String payload, CommsListener resultListener);
}
