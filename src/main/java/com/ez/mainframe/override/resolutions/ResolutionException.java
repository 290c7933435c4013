package com.ez.mainframe.override.resolutions;

/**
 * Represents an exception that may be received from the manual resolutions service after a
 * request.
 */
public class ResolutionException extends RuntimeException {

	/** Copyright notice. */
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor\n" //$NON-NLS-N$
			+ "5737-B16\n" //$NON-NLS-N$
			+ "© Copyright Example Vendor 2003, 2019.\n" //$NON-NLS-N$
			+ "US Government Users Restricted Rights - Use, duplication or disclosure\n" //$NON-NLS-N$
			+ "restricted by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-N$

	/**
	 * Filled only by the four-argument constructor; the message-and-cause constructor leaves
	 * error, code and httpResponseCode unset (null, null and 0).
	 */
	public String error;
	public String code;
	public int httpResponseCode;

	/**
	 * Constructor.
	 * 
	 * @param responseCode
	 *            HTTP response code (e.g. 404, 500, 401)
	 * @param error
	 *            error code received from service (if not null)
	 * @param code
	 *            code received from the service (if not null)
	 * @param message
	 *            additional info related to the problem received from service
	 *            (if not null)
	 */
	public ResolutionException(int responseCode, String error, String code, String message) {
		// The service's message becomes the Throwable message, so getMessage() returns it
		// directly.
		super(message);
		this.error = error;
		this.code = code;
		this.httpResponseCode = responseCode;
	}

	/**
	 * Creates an exception with the specified detail message and cause.
	 * 
	 * Note that the detail message associated with {@code cause} <i>is
	 * not</i> automatically incorporated into this exception's detail message
	 * 
	 * @param msg
	 *            the detail message (which is saved for later retrieval by the
	 *            {@link Throwable#getMessage()} method).
	 * @param th
	 *            the cause (which is saved for later retrieval by the
	 *            {@link Throwable#getCause()} method). (A null value is
	 *            permitted, and indicates that the cause is nonexistent or
	 *            unknown.)
	 */
	public ResolutionException(String msg, Throwable th) {
		// Used for local failures with no HTTP exchange, so httpResponseCode stays 0 and cannot be
		// told apart from a real status.
		super(msg, th);
	}
}
