package com.ibm.ad.oauth2.service;

import com.ibm.ad.oauth2.model.HttpResponseConsumer;

import java.io.IOException;
import java.net.URL;

/**
 * Stand-in for the client program's signed-in HTTP client.
 */
public interface SSOService {

	/** A GET: the consumer gets the reply's status and body. */
	void request(URL url, HttpResponseConsumer consumer) throws IOException;

	/**
	 * A PUT or POST with a JSON body: the consumer gets a 200 reply, the handler any other status
	 * and any failure to run the request.
	 */
	void request(URL url, String method, String body, HttpResponseConsumer consumer,
			HTTPErrorHandler handler);
}
