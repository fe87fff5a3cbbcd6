/*
 * Stand-in for the old Facebook Android SDK: runs requests for a Facebook session on a background
 * thread. It answers the graph path "me" and the friends FQL query from the signed-in account's
 * data (account.json), and signs out.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {

	// The one FQL query that is understood, and the fields it selects.
	private static final String FRIENDS_QUERY = "select name, current_location, uid, pic_square from user where uid in (select uid2 from friend where uid1=me()) order by name";
	private static final String[] FRIEND_FIELDS = { "name", "current_location", "uid", "pic_square" };

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	/*
	 * graphPath "me" gives {"id", "name"}; a null graphPath with method=fql.query and the friends
	 * query gives the account's friends as a JSON array ordered by name.
	 */
	public void request(final String graphPath, final Bundle params, final RequestListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// The SDK sends the request anyway and adds the token only when the session is
				// valid; this stub instead fails with a FacebookError and never answers.
				if (!mFacebook.isSessionValid()) {
					listener.onFacebookError(new FacebookError("No valid session: sign in first"), null);
					return;
				}
				try {
					JSONObject account = mFacebook.getAccount();
					if ("me".equals(graphPath)) {
						JSONObject me = new JSONObject();
						me.put("id", account.getString("id"));
						me.put("name", account.getString("name"));
						listener.onComplete(me.toString(), null);
					} else if (graphPath == null && "fql.query".equals(params.getString("method"))
							&& FRIENDS_QUERY.equalsIgnoreCase(params.getString("query"))) {
						listener.onComplete(friends(account).toString(), null);
					} else {
						// Any other path or query is refused here, where the SDK would send it to
						// Facebook.
						listener.onFacebookError(new FacebookError("Unsupported request: "
								+ (graphPath != null ? graphPath : params.getString("query"))), null);
					}
				} catch (JSONException e) {
					listener.onFacebookError(new FacebookError(e.getMessage()), null);
				}
			}
		}).start();
	}

	/*
	 * Ends the session and answers "true".
	 */
	public void logout(final Context context, final RequestListener listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					String response = mFacebook.logout(context);
					listener.onComplete(response, null);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, null);
				} catch (IOException e) {
					listener.onIOException(e, null);
				}
			}
		}).start();
	}

	private JSONArray friends(JSONObject account) throws JSONException {
		JSONArray all = account.getJSONArray("friends");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject friend = all.getJSONObject(i);
			JSONObject row = new JSONObject();
			for (String field : FRIEND_FIELDS) {
				row.put(field, friend.opt(field) != null ? friend.opt(field) : JSONObject.NULL);
			}
			rows.add(row);
		}
		Collections.sort(rows, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return a.optString("name").compareTo(b.optString("name"));
			}
		});
		return new JSONArray(rows);
	}

	public static interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}
}
