package com.ibm.ad.oauth2.model;

/**
 * Stand-in for the signed-in HTTP client's receiver of a reply: the client sets the status, then
 * hands on the body.
 */
public abstract class HttpResponseConsumer {

	protected int httpCode;
	/** The body kept by accept. */
	protected String ret;

	public int getHttpCode() {
		return httpCode;
	}

	public void setHttpCode(int httpCode) {
		this.httpCode = httpCode;
	}

	public abstract void accept(String content);

	public abstract String getContent();
}
