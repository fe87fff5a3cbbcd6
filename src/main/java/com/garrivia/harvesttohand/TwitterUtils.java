/*
 * Every call builds a fresh twitter4j client through getTwitter, adding the access token pair from
 * the preferences when both parts are present. getScreenName turns any failure into null and
 * isAuthenticated is only a null check on it, so neither throws; sendTweet instead lets
 * TwitterException reach its caller.
 */
package com.garrivia.harvesttohand;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter helpers on top of twitter4j. The consumer key and secret and the service URLs come from
 * the string settings, read through the application singleton. The access token is the
 * "oauth_token" and "oauth_token_secret" pair that PrepareRequestTokenActivity stores.
 */
public class TwitterUtils {

	/**
	 * The signed-in account must still be accepted by the service, so this makes a network call.
	 */
	public static boolean isAuthenticated(SharedPreferences prefs) {
		return getScreenName(prefs) != null;
	}

	/**
	 * Returns null with no stored token, or when the service rejects the token or cannot be
	 * reached.
	 */
	public static String getScreenName(SharedPreferences prefs) {
		String token = prefs.getString("oauth_token", null);
		String secret = prefs.getString("oauth_token_secret", null);
		if (token == null || secret == null) {
			return null;
		}
		try {
			return getTwitter(token, secret).verifyCredentials().getScreenName();
		} catch (TwitterException e) {
			return null;
		}
	}

	public static void sendTweet(SharedPreferences prefs, String msg) throws TwitterException {
		String token = prefs.getString("oauth_token", null);
		String secret = prefs.getString("oauth_token_secret", null);
		// No null check here: with either key missing, getTwitter builds the client without an
		// access token.
		getTwitter(token, secret).updateStatus(msg);
	}

	/**
	 * A client for the configured service. With a null token it can only do the sign-in steps.
	 */
	static Twitter getTwitter(String token, String secret) {
		// Read through the application singleton, so no Context argument is needed and it works
		// from the background tasks.
		Context context = H2HApplication.getInstance().getApplicationContext();
		String oauthUrl = context.getString(R.string.TWITTER_OAUTH_URL);
		ConfigurationBuilder cb = new ConfigurationBuilder();
		// All three OAuth endpoints share the TWITTER_OAUTH_URL base, with request_token,
		// authorize and access_token appended directly, so that setting must end with a slash.
		cb.setOAuthConsumerKey(context.getString(R.string.TWITTER_CONSUMER_KEY))
			.setOAuthConsumerSecret(context.getString(R.string.TWITTER_CONSUMER_SECRET))
			.setOAuthRequestTokenURL(oauthUrl + "request_token")
			.setOAuthAuthorizationURL(oauthUrl + "authorize")
			.setOAuthAccessTokenURL(oauthUrl + "access_token")
			.setRestBaseURL(context.getString(R.string.TWITTER_REST_URL));
		// Both parts or neither: a lone token or a lone secret is dropped.
		if (token != null && secret != null) {
			cb.setOAuthAccessToken(token).setOAuthAccessTokenSecret(secret);
		}
		return new TwitterFactory(cb.build()).getInstance();
	}
}
