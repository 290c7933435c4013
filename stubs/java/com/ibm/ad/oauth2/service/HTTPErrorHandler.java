package com.ibm.ad.oauth2.service;

import java.io.InputStream;

/**
 * Stand-in for the signed-in HTTP client's handler of failed requests.
 */
public interface HTTPErrorHandler {

	/** A reply with an error status, and its error body (null when there is none). */
	void execute(int responseCode, InputStream responseError);

	/** A request that could not run. */
	void treatException(Exception e);
}
