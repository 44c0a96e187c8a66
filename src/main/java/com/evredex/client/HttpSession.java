package com.evredex.client;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * An HTTP client that can be closed: shutdown() closes every connection it holds.
 */
public class HttpSession extends DefaultHttpClient {

	public HttpSession(ClientConnectionManager ccm, HttpParams params) {
		super(ccm, params);
	}

	public void shutdown() {
		getConnectionManager().shutdown();
	}
}
