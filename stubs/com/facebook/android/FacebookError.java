// Stand-in for the Facebook Android SDK's FacebookError: an error answer of the Graph server.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the message form exists; the SDK also has a constructor taking an error type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
