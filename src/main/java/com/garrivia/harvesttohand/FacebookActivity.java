/*
 * Lets the user log in to Facebook, post a fixed link through the feed dialog, and load their
 * friends with an FQL query, which opens a friends list screen. The access token and its expiry
 * are saved in this activity's private preferences and restored onto the shared app.mFacebook in
 * onCreate. Buttons and the logout menu item are shown or hidden according to whether that session
 * is valid. Request callbacks that touch views go through mHandler to reach the UI thread. The
 * user's name is fetched after login and kept under "name" in the application-wide preferences,
 * and that key is cleared on logout.
 */
package com.garrivia.harvesttohand;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivity extends SherlockActivity {

	//--------------------- VARIABLES ---------------------//
	Button facebookLogin;
	Button post;
	Button postFriends;
	/**
	 * Activity-private store for "access_token" and "access_expires". The user name lives in the
	 * separate H2HApplication.PREFS_NAME store.
	 */
	private SharedPreferences mPrefs;
	TextView loginStatus;
	/**
	 * Captured whenever the options menu is created or prepared, so the login and logout callbacks
	 * can toggle it.
	 */
	MenuItem logout;
	Context mContext;

	/**
	 * Created in onCreate on the UI thread, so runnables posted from request callbacks run where
	 * views may be changed.
	 */
	private Handler mHandler;
	H2HApplication app = H2HApplication.getInstance();
	String FILENAME = "H2H_data";

	// Facebook
	private static final String[] PERMISSIONS = {
		"publish_stream"
	
	};


	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setSubtitle("Facebook");

		mContext = this;

		/*
         * Get existing access_token if any, and its expiration date
		 */
		mPrefs = getPreferences(MODE_PRIVATE);
		// Null and 0 are the "nothing saved" defaults; the checks below apply only values that
		// were actually stored.
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);

		mHandler = new Handler();

		if(access_token != null) {
			app.mFacebook.setAccessToken(access_token);
		}
		if(expires != 0) {
			app.mFacebook.setAccessExpires(expires);
		}
		
		//--------------------- BUTTONS AND HIDE/SHOW ---------------------//
		loginStatus = (TextView) findViewById(R.id.login_status);
		loginStatus.setText("Not Logged In");
	
		facebookLogin = (Button) findViewById(R.id.facebookLogin);
		post = (Button) findViewById(R.id.post);
		postFriends = (Button) findViewById(R.id.postToFriendsWall);

		/*
         * Only show the login button if the session is not valid.
		 */
		if(!app.mFacebook.isSessionValid()) {
			facebookLogin.setVisibility(View.VISIBLE);
			post.setVisibility(View.GONE);
			postFriends.setVisibility(View.GONE);
		} else {
			facebookLogin.setVisibility(View.GONE);
			post.setVisibility(View.VISIBLE);
			postFriends.setVisibility(View.VISIBLE);
			// With a session already valid, the name is fetched at once to replace "Not Logged
			// In".
			requestUserData();
		} 

		//--------------------- LOGIN BUTTON ---------------------//
		facebookLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for the publish_stream permission. The outcome comes back through
				// onActivityResult, which hands it to authorizeCallback, and from there to
				// LoginDialogListener.
				app.mFacebook.authorize((Activity) mContext, PERMISSIONS,
						new LoginDialogListener());
			}
		});

		//--------------------- POST HARVEST TO HAND ---------------------//
		final Bundle params = new Bundle();
		// Built once in onCreate and reused by every tap of the post button.
		params.putString("name", "I Love Harvest to Hand!");
		params.putString("link", "www.produce-finder.example");

		post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.mFacebook.dialog(mContext, "feed", params, new PostDialogListener());
			}
		});

		//--------------------- POST TO FRIENDS ---------------------//
		postFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Set before the request so FriendsRequestListener can pass "fql" to the next
				// screen as METHOD.
				graph_or_fql = "fql";
				String query = "select name, current_location, uid, pic_square from user where uid in (select uid2 from friend where uid1=me()) order by name";
				Bundle params = new Bundle();  
				params.putString("method", "fql.query");  
				params.putString("query", query);  
				// A null graph path with a "method" parameter makes this an old REST-style call.
				// The reply is handled by FriendsRequestListener.
				app.mAsyncFacebookRunner.request(null, params,  
						new FriendsRequestListener()); 
			}
		});


	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, getString(R.string.FLURRY_KEY));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mInflater = getSupportMenuInflater();
		mInflater.inflate(R.menu.facebook_menu, menu);
		logout = menu.findItem(R.id.logOut);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.logOut:
			// The stored name is cleared before the network logout starts, so it is gone even if
			// that logout fails.
			SharedPreferences settings = mContext.getSharedPreferences(H2HApplication.PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("name", null);
			editor.commit(); 

			final ProgressDialog pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage("Logging Out...");
			// Not cancellable, so the user waits until one of the callbacks below dismisses it.
			pd.setCancelable(false);
			pd.setProgress(0);
			// The dialog cannot be cancelled. It is dismissed in onComplete below, or in failed
			// when the logout fails.
			pd.show();

			// The listener's callbacks are not on the UI thread, so each branch posts its work
			// through mHandler.
			app.mAsyncFacebookRunner.logout(this.getApplicationContext(), new AsyncFacebookRunner.RequestListener() {
				@Override
				public void onMalformedURLException(MalformedURLException e, Object state) {failed(e);}
				@Override
				public void onIOException(IOException e, Object state) {failed(e);}
				@Override
				public void onFileNotFoundException(FileNotFoundException e, Object state) {failed(e);}

				@Override
				public void onFacebookError(FacebookError e, Object state) {failed(e);}

				// All four error callbacks end here: dismiss the progress dialog and toast the
				// exception message.
				void failed(final Throwable e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							pd.dismiss();
							Toast.makeText(mContext, "Facebook Error: " + e.getMessage(),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
				@Override

				public void onComplete(String response, Object state) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Only access_token is cleared; access_expires stays stored.
							// setAccessToken(null) then leaves the session invalid, so the login
							// button reappears.
							mPrefs = getPreferences(MODE_PRIVATE);
							SharedPreferences.Editor editor = mPrefs.edit();
							editor.putString("access_token", null);
							editor.commit();
							app.mFacebook.setAccessToken(null);
							facebookLogin.setVisibility(View.VISIBLE);
							post.setVisibility(View.GONE);
							postFriends.setVisibility(View.GONE);
							loginStatus.setText("Not Logged In");
							logout.setVisible(false);
							pd.dismiss();
							// Invalidate sessions
							try {
								// The SDK logout runs after the UI reset; an IOException is only
								// printed.
								app.mFacebook.logout(mContext);
							} catch (IOException e) {
								e.printStackTrace();  
							}
						}
					});
				}
			});
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		logout = menu.findItem(R.id.logOut);
		// Runs each time the menu is prepared, so the logout item follows the current session
		// state.
		if(app.mFacebook.isSessionValid()){
			menu.findItem(R.id.logOut).setVisible(true);
		} else {
			menu.findItem(R.id.logOut).setVisible(false);
		}
		return true;
	}

	/*
     * Callback for fetching the current user's name.
	 */
	public class UserRequestListener extends BaseRequestListener {

		@Override
		public void onComplete(final String response, final Object state) {
			JSONObject jsonResponse;

			try {
				// A reply without "name" throws a JSONException, which is printed, and the status
				// label keeps its old text.
				jsonResponse = new JSONObject(response);
				final String name = jsonResponse.getString("name");

				FacebookActivity.this.mHandler.post(new Runnable(){
					@Override
					public void run(){
						loginStatus.setText(name);
						SharedPreferences settings = mContext.getSharedPreferences(H2HApplication.PREFS_NAME, MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						// Saves the shown name under "name", the same key the logout path sets to
						// null.
						editor.putString("name", loginStatus.getText( ).toString());
						editor.commit(); 
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the SDK never finishes authorize and LoginDialogListener is
		// never called.
		app.mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	/*
     * The Callback for notifying the application when authorization
     * succeeds or fails.
	 */ 
	private class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			// Saves the new token and expiry so the next onCreate can restore the session.
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString("access_token", app.mFacebook.getAccessToken());
			editor.putLong("access_expires", app.mFacebook.getAccessExpires());
			editor.commit();

			requestUserData();

			// The buttons switch only if the new session is valid; otherwise the logged-out layout
			// stays.
			if(app.mFacebook.isSessionValid()) { 
				facebookLogin.setVisibility(View.GONE);
				post.setVisibility(View.VISIBLE);
				postFriends.setVisibility(View.VISIBLE);
				logout.setVisible(true);
			}
		}

		/**
		 * Errors and cancel are ignored, so the screen stays logged out with no message.
		 */
		public void onFacebookError(FacebookError error) {
		}

		public void onError(DialogError error) {
		}

		public void onCancel() {
		}
	}

	/*
     * Request the user name to show on the main screen.
	 */
	public void requestUserData() {
		Bundle params = new Bundle();
		// Asks only for the name field; UserRequestListener reads it.
		params.putString("fields", "name");
		app.mAsyncFacebookRunner.request("me", params, new UserRequestListener());
	}

	/*
     * The user wants to post something to their wall.
	 */
	public class PostDialogListener extends BaseDialogListener {
		public void onComplete(Bundle values) {
			// A missing post_id is reported as "No message posted on the wall."
			String postId = values.getString("post_id");
			if (postId != null) {
				FlurryAgent.logEvent("FACEBOOK_POST");
				Toast.makeText(mContext, "Message posted on the wall.",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, "No message posted on the wall.",  
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	//--------------------- FRIENDS WALL ---------------------//
	public class FriendsRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(final String response, final Object state) {
			Intent myIntent = new Intent(mContext, FacebookFriendsListActivity.class);
			// The raw FQL response text and the method name go to FacebookFriendsListActivity as
			// extras for it to parse.
			myIntent.putExtra("API_RESPONSE", response);
			myIntent.putExtra("METHOD", graph_or_fql);
			startActivity(myIntent);
		}

		public void onFacebookError(FacebookError error){
			// Shows the SDK error message as a short toast.
			Toast.makeText(mContext, "Facebook Error: " + error.getMessage(), 
					Toast.LENGTH_SHORT).show();
		}
	}

	//--------------------- GRAPH OR FQL ---------------------//
	private String graph_or_fql;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Extend the access token if the session is still valid.
		if(app.mFacebook.isSessionValid()) {
			// Passing a null listener means the outcome of the extension is not reported here.
			app.mFacebook.extendAccessTokenIfNeeded(this, null);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the analytics session opened in onStart.
		FlurryAgent.onEndSession(this);
	}
   
}
