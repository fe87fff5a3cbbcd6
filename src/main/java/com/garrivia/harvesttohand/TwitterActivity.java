/*
 * Lets a signed-in user compose and post a tweet. When the user is not signed in, it shows a login
 * button that starts PrepareRequestTokenActivity. Which views and menu items show depends on
 * TwitterUtils.isAuthenticated on the default shared preferences, which is rechecked in onResume,
 * in onPrepareOptionsMenu and after logout. Sending runs TwitterUtils.sendTweet on a new thread
 * and posts the outcome back through mTwitterHandler, while a text watcher keeps a 140-character
 * countdown. Logout removes the two OAuth token keys, and UpdateLoginStatusTask refreshes the
 * status label and app.twitterStatus on each resume and logout.
 */
package com.garrivia.harvesttohand;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

public class TwitterActivity extends SherlockActivity {

	Button twitterLogin;
	TextView tweetLengthText;
	EditText editText;
	private TextView loginStatus;
	private SharedPreferences prefs;
	/**
	 * Built by the thread that constructs the activity, the UI thread, so runnables that the send
	 * thread posts here may touch views.
	 */
	private final Handler mTwitterHandler = new Handler();
	/**
	 * These three items stay null until onPrepareOptionsMenu first runs, which is why onResume
	 * checks tweet before using them.
	 */
	MenuItem logout;
	MenuItem tweet;
	MenuItem reset;
	H2HApplication app = H2HApplication.getInstance();
	/**
	 * Starts true so the first onResume does not restart the activity.
	 */
	boolean didRefresh = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setSubtitle("Twitter");
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		FrameLayout mainFrameLayout = (FrameLayout) findViewById(R.id.frameLayout);
		tweetLengthText = (TextView) mainFrameLayout.findViewById(R.id.tweetLengthText);
		loginStatus = (TextView) findViewById(R.id.login_status);
		editText = (EditText) findViewById(R.id.editText);
		editText.setSelection(editText.getText().length());
		editText.addTextChangedListener(tw);
		// The counter shows characters left out of 140, so 17 typed characters show 123.
		tweetLengthText.setText(Integer.toString(140 - editText.getText().length()));
		twitterLogin = (Button) findViewById(R.id.twitterLogin);
		// Login happens in another activity; when it returns, onResume rechecks authentication and
		// swaps the views.
		twitterLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				Intent i = new Intent(getApplicationContext(), PrepareRequestTokenActivity.class);
				startActivity(i);
			}
		});
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.FLURRY_KEY));
	}

	@Override
	protected void onPause() {
		didRefresh = false;
		super.onPause();
	}
	
	
	
	@Override
	protected void onStop() {
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}

	/**
	 * Does the same view switching as onResume but leaves the menu items to the caller.
	 */
	private void setUpActivity() {
		if(TwitterUtils.isAuthenticated(prefs)) {
			editText.setVisibility(View.VISIBLE);
			tweetLengthText.setVisibility(View.VISIBLE);
			twitterLogin.setVisibility(View.GONE);
		}
		else {
			editText.setVisibility(View.GONE);
			tweetLengthText.setVisibility(View.GONE);
			twitterLogin.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.twitter_menu, menu);
		return true;  
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Without credentials, the typed text goes along as the tweet_msg extra to the login flow.
		case R.id.tweet:
			if(TwitterUtils.isAuthenticated(prefs))
			{
				sendTweet();
			}
			else
			{
				final Intent intent = new Intent(getApplicationContext(), PrepareRequestTokenActivity.class);
				intent.putExtra("tweet_msg", editText.getText());
				startActivity(intent);
			}
			break;
		case R.id.reset:
			// Restores the 17-character hashtag prefix; moving the selection to its length puts
			// the cursor after the trailing space.
			editText.setText("#harvest_to_hand ");
			editText.setSelection(editText.getText().length());
		break;
		case R.id.logOut:
			// Credentials are removed first so the status task and setUpActivity run after the
			// token keys are gone.
			clearCredentials();
			new UpdateLoginStatusTask().execute();
			setUpActivity();
			tweet.setVisible(false);
			reset.setVisible(false);
			logout.setVisible(false);
			// The task started above runs onPostExecute on the UI thread after this handler
			// returns, so its status string later replaces this null.
			app.twitterStatus = null;
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden because the field it served is now GONE.
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);            

		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Item references are cached here for onResume and logout; when signed in, only logout is
		// forced visible, and tweet and reset keep their current state.
		logout = menu.findItem(R.id.logOut);
		tweet = menu.findItem(R.id.tweet);
		reset = menu.findItem(R.id.reset);
		if(TwitterUtils.isAuthenticated(prefs)) {
			menu.findItem(R.id.logOut).setVisible(true);
		}
		else {
			menu.findItem(R.id.logOut).setVisible(false);
			menu.findItem(R.id.tweet).setVisible(false);
			menu.findItem(R.id.reset).setVisible(false);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Login status is re-read on every resume, including the return from the login flow.
		new UpdateLoginStatusTask().execute();
		if(TwitterUtils.isAuthenticated(prefs))
		{
			twitterLogin.setVisibility(View.GONE);
			editText.setVisibility(View.VISIBLE);
			tweetLengthText.setVisibility(View.VISIBLE);
			if(tweet != null) {
				tweet.setVisible(true);
				reset.setVisible(true);
				logout.setVisible(true);
				}
		}
		else
		{
			twitterLogin.setVisibility(View.VISIBLE);
			editText.setVisibility(View.GONE);
			tweetLengthText.setVisibility(View.GONE);
			if(tweet != null) {
				tweet.setVisible(false);
				reset.setVisible(false);
				logout.setVisible(false);
				}
		}
		// didRefresh is cleared in onPause; restart the activity once so it is rebuilt
		if(!didRefresh)
		{
			Intent refresh = new Intent(this, TwitterActivity.class);
			startActivity(refresh);
			finish();
			didRefresh = true;
		}
	}
	
	/**
	 * An inner class so it can reach loginStatus and app; the status read runs in doInBackground,
	 * and the label is set in onPostExecute on the UI thread.
	 */
	public class UpdateLoginStatusTask extends AsyncTask<Void, Void, Void> {
		private String status;
		@Override
		protected Void doInBackground(Void... params) {
			status = updateLoginStatus();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			loginStatus.setText(status);
			if(status == null)
				app.twitterStatus = null;
			else
				app.twitterStatus = status;
		}
	}

	public String updateLoginStatus() {
		// Never returns null: a missing screen name becomes Not Logged In, which is what the label
		// then shows.
		String status = TwitterUtils.getScreenName(prefs);
		if(status == null)
			status = "Not Logged In";
		return status;
	}

	@SuppressWarnings("deprecation")
	public void sendTweet(){
		 // Calls the Tweet event in Flurry Analytics
			FlurryAgent.logEvent("TWITTER_POST");
        // The Flurry event above is logged before the send, whatever its outcome; the network call
        // runs on this thread, and results reach the UI only through mTwitterHandler.
        Thread t = new Thread() {
			public void run() {
				try {
					TwitterUtils.sendTweet(prefs, editText.getText().toString());
					// Posted only after a send that did not throw. On failure the user is told and
					// the text stays as typed.
					mTwitterHandler.post(mUpdateTwitterNotification);
				} catch (Exception ex) {
					ex.printStackTrace();
					mTwitterHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(getBaseContext(), "Tweet not sent !", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		};
		t.start();

	}

	final Runnable mUpdateTwitterNotification = new Runnable() {
		public void run() {
			Toast.makeText(getBaseContext(), "Tweet sent !", Toast.LENGTH_LONG).show();
			// After a success, the field goes back to the 17-character prefix with the cursor at
			// its end, leaving 123 on the counter.
			editText.setText("#harvest_to_hand ");
			editText.setSelection(editText.getText().length());
			tweetLengthText.setText(Integer.toString(140 - editText.getText().length()));
		}
	};
	
	private TextWatcher tw = new TextWatcher(){
		
	    public void afterTextChanged(Editable s) {
	    }
	    public void beforeTextChanged(CharSequence s, int start, 
	        int count, int after){
	    }
	    public void onTextChanged(CharSequence s, int start, 
	        int before, int count){

	        	// Length is read from editText, not from s, and the counter can go negative: 150
	        	// characters show -10.
	        	int totalChars = editText.getText().length();
	        	tweetLengthText.setText(Integer.toString(140 - totalChars));
	            // The counter turns red once the text reaches 140 characters.
	            if(totalChars >= 140)
	            	tweetLengthText.setTextColor(ColorStateList.valueOf(Color.RED));
	            else
	            	tweetLengthText.setTextColor(ColorStateList.valueOf(Color.BLACK));


	    }
	};
	
	private void clearCredentials() {
		// These are the same default preferences as the prefs field; commit writes synchronously,
		// so the tokens are gone when this returns.
		final SharedPreferences prefs     = PreferenceManager.getDefaultSharedPreferences( this );
		final SharedPreferences.Editor edit = prefs.edit();
		edit.remove( "oauth_token" );
		edit.remove( "oauth_token_secret" );
		edit.commit();
	}
}
