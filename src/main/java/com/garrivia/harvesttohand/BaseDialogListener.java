/*
 * Logs each dialog failure with its stack trace, and a cancel at info level, under the same tag as
 * the request listeners; nothing reaches the user unless a subclass overrides a callback, as
 * PostDialogListener does.
 */
package com.garrivia.harvesttohand;

import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * Base for the Facebook dialog callbacks. Errors and cancelling are only logged; subclasses
 * handle onComplete.
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {

	private static final String TAG = "H2HFacebook";

	@Override
	public void onFacebookError(FacebookError e) {
		Log.e(TAG, "Facebook error: " + e.getMessage(), e);
	}

	@Override
	public void onError(DialogError e) {
		Log.e(TAG, "Dialog error: " + e.getMessage(), e);
	}

	@Override
	public void onCancel() {
		Log.i(TAG, "Dialog cancelled");
	}
}
