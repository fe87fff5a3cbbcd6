/*
 * Parses the friends array once in onCreate and keeps it in a field that the adapter and the click
 * handler both index by list position, so row i always shows friend i. A tap builds feed-dialog
 * parameters addressed to that friend's uid and opens the dialog through the application's shared
 * Facebook session. The result comes back to PostDialogListener, which only reports it in a toast.
 */
package com.garrivia.harvesttohand;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.FacebookError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's Facebook friends from the FQL answer that FacebookActivity passes in the
 * API_RESPONSE extra. Tapping a friend opens the feed dialog to post on that friend's wall.
 */
public class FacebookFriendsListActivity extends SherlockActivity {

	ListView friendsList;
	// One JSON object per friend: name, current_location, uid, pic_square.
	JSONArray friends = new JSONArray();
	/**
	 * The application singleton, read when the activity object is built; its mFacebook session is
	 * the one that opens the feed dialog.
	 */
	H2HApplication app = H2HApplication.getInstance();
	Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setSubtitle("Facebook Friends");

		// Kept for the inner classes, which need a Context to inflate rows, open the dialog and
		// show toasts.
		mContext = this;

		// A response that does not parse leaves the list empty.
		String response = getIntent().getStringExtra("API_RESPONSE");
		try {
			if (response != null) {
				// Replaces the empty default only on a clean parse; a null extra also keeps the
				// empty array, so getCount is 0 and there is no row to tap.
				friends = new JSONArray(response);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		friendsList = (ListView) findViewById(R.id.friends_list);
		friendsList.setAdapter(new FriendListAdapter());

		//--------------------- POST TO A FRIEND'S WALL ---------------------//
		friendsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is the array index, because the adapter shows the array in order
				// with no headers or extra rows.
				JSONObject friend = friends.optJSONObject(position);
				Bundle params = new Bundle();
				// to picks whose wall gets the post; name and link are the same for every friend.
				params.putString("to", friend.optString("uid"));
				params.putString("name", "I Love Harvest to Hand!");
				params.putString("link", "www.produce-finder.example");
				app.mFacebook.dialog(mContext, "feed", params, new PostDialogListener());
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate only finishes, which returns to whichever activity
		// started this one.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/*
	 * The words of a friend's location: its name, or else "city, state". Empty when there is no
	 * location.
	 */
	static String locationText(JSONObject friend) {
		JSONObject location = friend.optJSONObject("current_location");
		if (location == null) {
			return "";
		}
		String name = location.optString("name");
		if (name.length() > 0) {
			return name;
		}
		return location.optString("city") + ", " + location.optString("state");
	}

	/*
	 * Shows each friend as a friend_item row. The picture is a placeholder; nothing is downloaded.
	 */
	private class FriendListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return friends.length();
		}

		@Override
		public Object getItem(int position) {
			return friends.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row from the list is reused and only a missing one is inflated; all three
			// views are set below, so no earlier friend's text stays behind.
			View row = convertView;
			if (row == null) {
				row = LayoutInflater.from(mContext).inflate(R.layout.friend_item, parent, false);
			}
			JSONObject friend = friends.optJSONObject(position);
			((ImageView) row.findViewById(R.id.profile_pic)).setImageResource(android.R.drawable.sym_contact_card);
			((TextView) row.findViewById(R.id.name)).setText(friend.optString("name"));
			((TextView) row.findViewById(R.id.info)).setText(locationText(friend));
			return row;
		}
	}

	/*
	 * Tells the user whether the post went up on the friend's wall.
	 */
	public class PostDialogListener extends BaseDialogListener {
		public void onComplete(Bundle values) {
			// A missing post_id is taken to mean that nothing was posted.
			String postId = values.getString("post_id");
			if (postId != null) {
				Toast.makeText(mContext, "Message posted on the wall.",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, "No message posted on the wall.",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFacebookError(FacebookError e) {
			// Logs through the base first, then shows the same message as a missing post_id;
			// cancel and dialog errors keep the base behaviour and show nothing.
			super.onFacebookError(e);
			Toast.makeText(mContext, "No message posted on the wall.",
					Toast.LENGTH_SHORT).show();
		}
	}
}
