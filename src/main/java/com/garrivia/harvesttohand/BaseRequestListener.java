/*
 * Sends each request failure to the error log with a prefix naming its kind and the exception's
 * stack trace; the state object passed along with the request is ignored by every callback here.
 */
package com.garrivia.harvesttohand;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Base for the Facebook request callbacks. The error callbacks are only logged; subclasses
 * handle onComplete. All callbacks arrive off the UI thread.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	private static final String TAG = "H2HFacebook";

	/**
	 * An override that shows anything to the user must post to the main thread first, since these
	 * callbacks run off it.
	 */
	@Override
	public void onFacebookError(FacebookError e, final Object state) {
		Log.e(TAG, "Facebook error: " + e.getMessage(), e);
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, final Object state) {
		Log.e(TAG, "Resource not found: " + e.getMessage(), e);
	}

	@Override
	public void onIOException(IOException e, final Object state) {
		Log.e(TAG, "Network error: " + e.getMessage(), e);
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, final Object state) {
		Log.e(TAG, "Invalid URL: " + e.getMessage(), e);
	}
}
