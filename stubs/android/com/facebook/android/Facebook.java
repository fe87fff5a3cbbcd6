/*
 * Stand-in for the old Facebook Android SDK: the session object. Signing in grants a session at
 * once for the account described in account.json (next to this class in stubs/resources); the
 * "feed" dialog keeps the post and writes it to the log under the tag "FacebookStandIn".
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	static final String TAG = "FacebookStandIn";

	// A granted or extended session lasts this long.
	private static final long SESSION_LENGTH = 2 * 60 * 60 * 1000L;

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;
	private JSONObject mAccount;
	private final List<Bundle> mPosts = new ArrayList<Bundle>();

	public Facebook(String appId) {
		mAppId = appId;
	}

	/*
	 * Grants a session for the account at once and reports its token and expiry.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		// The activity and the permissions are ignored, so no login screen or single sign-on is
		// shown as in the SDK; the token is made from the app id and a random UUID.
		mAccessToken = mAppId + "|" + UUID.randomUUID().toString();
		mAccessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		Log.i(TAG, "Signed in as " + getAccount().optString("name") + " for app " + mAppId);

		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(SESSION_LENGTH / 1000));
		listener.onComplete(values);
	}

	/*
	 * authorize() finishes at once, so there is nothing left to do here.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/*
	 * An expiry of 0 means none was recorded; the token then counts as valid.
	 */
	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/*
	 * The "feed" dialog: the post goes to the account's own wall, or to the wall of
	 * the friend whose uid is given as "to".
	 */
	public void dialog(Context context, String action, Bundle params, DialogListener listener) {
		// The action argument is ignored, so every call acts as a feed post and nothing is shown,
		// where the SDK opens a web dialog for that action.
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("No valid session: sign in first"));
			return;
		}

		JSONObject account = getAccount();
		String wallId = account.optString("id");
		String wallName = account.optString("name");
		String to = params.getString("to");
		if (to != null && !to.equals(wallId)) {
			JSONObject friend = findFriend(to);
			if (friend == null) {
				listener.onFacebookError(new FacebookError("Not a friend: " + to));
				return;
			}
			wallId = to;
			wallName = friend.optString("name");
		}

		Bundle post = new Bundle(params);
		mPosts.add(post);
		String postId = wallId + "_" + mPosts.size();
		Log.i(TAG, "Posted " + postId + " on the wall of " + wallName + " (" + wallId + "): name="
				+ params.getString("name") + ", link=" + params.getString("link")
				+ ", message=" + params.getString("message"));

		Bundle values = new Bundle();
		values.putString("post_id", postId);
		listener.onComplete(values);
	}

	/*
	 * Ends the session.
	 */
	public String logout(Context context) throws MalformedURLException, IOException {
		// No request is sent and no cookies are cleared, unlike the SDK, which clears cookies and
		// asks the server to expire the session; here the fields are only reset.
		mAccessToken = null;
		mAccessExpires = 0;
		Log.i(TAG, "Signed out");
		return "true";
	}

	/*
	 * Pushes the expiry of a valid session forward. Returns false when there is no valid session.
	 */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		if (!isSessionValid()) {
			return false;
		}
		mAccessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		return true;
	}

	/*
	 * The signed-in account: {"id", "name", "friends": [...]}, read once from account.json.
	 */
	synchronized JSONObject getAccount() {
		if (mAccount == null) {
			InputStream in = getClass().getResourceAsStream("account.json");
			if (in == null) {
				throw new IllegalStateException("account.json is not packaged with the app");
			}
			try {
				Reader reader = new InputStreamReader(in, "UTF-8");
				StringBuilder text = new StringBuilder();
				char[] buffer = new char[1024];
				int n;
				while ((n = reader.read(buffer)) != -1) {
					text.append(buffer, 0, n);
				}
				reader.close();
				mAccount = new JSONObject(text.toString());
			} catch (IOException e) {
				throw new IllegalStateException("account.json cannot be read", e);
			} catch (JSONException e) {
				throw new IllegalStateException("account.json is not valid JSON", e);
			}
		}
		return mAccount;
	}

	private JSONObject findFriend(String uid) {
		JSONArray friends = getAccount().optJSONArray("friends");
		for (int i = 0; i < friends.length(); i++) {
			JSONObject friend = friends.optJSONObject(i);
			if (uid.equals(friend.optString("uid"))) {
				return friend;
			}
		}
		return null;
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	/*
	 * The listener type of extendAccessTokenIfNeeded; the app passes none.
	 */
	public static interface ServiceListener {
	}
}
