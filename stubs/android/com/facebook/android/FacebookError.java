/*
 * Stand-in for the old Facebook Android SDK: the error a request or dialog reports when the
 * service refuses it (for example when no session is signed in).
 */
package com.facebook.android;

public class FacebookError extends Exception {

	public FacebookError(String message) {
		super(message);
	}
}
