/*
 * Runs the OAuth sign-in as two background tasks: the first gets a request token and sends the
 * browser to approve it, the second, started when the callback URL comes back, trades that token
 * and the verifier for the access token. The request token lives in a field between the two steps,
 * so both must reach the same instance. A callback that arrives on a freshly created instance, or
 * without oauth_verifier, stores nothing and just finishes.
 */
package com.garrivia.harvesttohand;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs the user in to Twitter. It gets a request token and opens the authorisation page in the
 * browser. The callback URL brings the browser back here (singleTask), where the verifier is
 * traded for an access token, which is stored in the default shared preferences. A "tweet_msg"
 * extra in the starting intent is then sent, and the activity finishes.
 */
public class PrepareRequestTokenActivity extends Activity {

	private SharedPreferences prefs;
	/**
	 * Kept from the first step for the access token request.
	 */
	private RequestToken mRequestToken;
	/**
	 * Only the starting intent carries it; the callback intent does not.
	 */
	private CharSequence mTweetMsg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Uri uri = getIntent().getData();
		// The intent's data decides the step; anything that is not the callback, including no data
		// at all, starts a new sign-in.
		if (isCallback(uri)) {
			new RetrieveAccessTokenTask().execute(uri);
		}
		else {
			mTweetMsg = getIntent().getCharSequenceExtra("tweet_msg");
			new OAuthRequestTokenTask().execute();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		if (isCallback(uri)) {
			new RetrieveAccessTokenTask().execute(uri);
		}
	}

	private boolean isCallback(Uri uri) {
		// A prefix match, so the callback URL followed by its query string with oauth_token and
		// oauth_verifier still counts.
		return uri != null && uri.toString().startsWith(getString(R.string.TWITTER_CALLBACK_URL));
	}

	/**
	 * Asks for a request token off the UI thread, then opens the authorisation URL. On failure the
	 * activity just finishes.
	 */
	private class OAuthRequestTokenTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				mRequestToken = TwitterUtils.getTwitter(null, null)
						.getOAuthRequestToken(getString(R.string.TWITTER_CALLBACK_URL));
				// RequestToken.getAuthorizationURL reads twitter4j's global settings, not ours, so
				// the URL is built from the setting here.
				return getString(R.string.TWITTER_OAUTH_URL) + "authorize?oauth_token="
						+ mRequestToken.getToken();
			} catch (TwitterException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String url) {
			if (url == null) {
				finish();
				return;
			}
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	/**
	 * Trades the callback's oauth_verifier for the access token, stores it, sends the waiting
	 * tweet if there is one, then finishes.
	 */
	private class RetrieveAccessTokenTask extends AsyncTask<Uri, Void, Void> {

		@Override
		protected Void doInBackground(Uri... params) {
			Uri uri = params[0];
			String verifier = uri.getQueryParameter("oauth_verifier");
			// With no verifier or no kept request token there is nothing to exchange;
			// onPostExecute still finishes the activity.
			if (verifier == null || mRequestToken == null) {
				return null;
			}
			try {
				AccessToken accessToken =
						TwitterUtils.getTwitter(null, null).getOAuthAccessToken(mRequestToken, verifier);
				final SharedPreferences.Editor edit = prefs.edit();
				edit.putString("oauth_token", accessToken.getToken());
				edit.putString("oauth_token_secret", accessToken.getTokenSecret());
				// commit is synchronous, so both keys are stored before sendTweet below reads them
				// back from the same preferences.
				edit.commit();
			} catch (TwitterException e) {
				e.printStackTrace();
				return null;
			}
			// Cleared so a repeated callback stops at the guard above instead of reusing a token
			// that was already exchanged.
			mRequestToken = null;
			// A failed tweet is only logged; the sign-in is already saved, so the activity still
			// finishes normally.
			if (mTweetMsg != null && mTweetMsg.length() > 0) {
				try {
					TwitterUtils.sendTweet(prefs, mTweetMsg.toString());
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			finish();
		}
	}
}
