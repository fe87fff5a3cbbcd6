/*
 * Stand-in for the old Facebook Android SDK: the error a dialog reports when it cannot be shown.
 */
package com.facebook.android;

public class DialogError extends Exception {

	public DialogError(String message) {
		super(message);
	}
}
