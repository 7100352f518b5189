package com.garsazo.platform.transport;

import com.garsazo.platform.debug.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTPClient over HttpURLConnection.
 */
public class HTTPClientImpl implements HTTPClient {

	private static final int TIMEOUT = 30000;

	public String post(String url, String body, boolean xmlContent, int tries) {
		for (int attempt = 1; attempt <= tries; attempt++) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection)new URL(url).openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				if (xmlContent) {
					conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				}
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();

				int code = conn.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream response = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int read;
					while ((read = is.read(buffer)) != -1) {
						response.write(buffer, 0, read);
					}
					is.close();
					return response.toString("UTF-8");
				}
				Log.Warning("HTTPClient: attempt " + attempt + " got response code " + code);
			} catch (Exception e) {
				Log.Warning("HTTPClient: attempt " + attempt + " failed - " + e.getMessage());
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return null;
	}
}
