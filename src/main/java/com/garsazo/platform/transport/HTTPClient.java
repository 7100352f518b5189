package com.garsazo.platform.transport;

/**
 * Posts requests to the server over HTTP.
 */
public interface HTTPClient {
	/**
	 * @param url Address to post to
	 * @param body Request body
	 * @param xmlContent True to send the body as XML (text/xml, UTF-8)
	 * @param tries How many attempts to make before giving up
	 * @return The response body, or null when no answer came
	 */
	public String post(String url, String body, boolean xmlContent, int tries);
}
