package com.garrivia.harvesttohand;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A SherlockListActivity with a list of two options, sharing to Facebook or 
 * Twitter. 
 */
public class ShareListActivity extends SherlockListActivity {
	/*
	 * The list view with the share options and the data behind it.
	 * The list consists of a choice for twitter and one for facebook.
	 */
	ListView shareList;
	/**
	 * Reused on every resume. setMyAdapter clears it before adding the rows again.
	 */
	List<Map<String, String>> options = new ArrayList<Map<String, String>>();
	H2HApplication app = H2HApplication.getInstance();
	
	/** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_list);
        
        /*
         * Basic customizations of appearance and the list view.
         */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle("Share");
        // ListActivity requires this id for its list view.
        shareList = (ListView)findViewById(android.R.id.list);
        
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	
    }

    
    /** {@inheritDoc} */
	 @Override
	    protected void onStart() {
		 super.onStart();
		 // Opens an analytics session on each start. It is paired with onEndSession in onStop.
		 FlurryAgent.onStartSession(this, getString(R.string.FLURRY_KEY));
		 
	 }
	/**
	 * Fills the list with the Facebook and Twitter options, each showing the
	 * user name or "Not Logged In".
	 */
    private void setMyAdapter(){
    /*
     * Clears the previous options so they are not added twice.
     */
    if ( shareList.getAdapter() != null) {
	    	// Only cleared once an adapter exists. On the first call the list is still empty.
	    	options.clear();
	    }
    
    /*
     * Reads the login status of each service using null checks and shows it
     * appropriately ("Username" or "Not Logged In").
     */
    String twitterStatus = app.twitterStatus;
    if ( twitterStatus == null ) {
    	twitterStatus = "Not Logged In";
    }
    
    // Reads the Facebook name from the "facebookUsername" preferences under the key "name". If
    // nothing is stored there, the row shows "Not Logged In".
    String facebookStatus = this.getSharedPreferences(H2HApplication.PREFS_NAME, MODE_PRIVATE).getString("name", null);
    if ( facebookStatus == null ) {
    	facebookStatus = "Not Logged In";
    }
    
    /*
     * Creates maps and names them, they will then be added to the list and displayed in the
     * layout.
     */
    Map<String, String> fbOptions = new HashMap<String, String>();
    fbOptions.put("name", "Facebook");
    fbOptions.put("status", facebookStatus);
    // Facebook must stay first and Twitter second. onListItemClick maps positions 0 and 1 to these
    // rows.
    options.add(fbOptions);
    Map<String, String> twtOptions = new HashMap<String, String>();
    twtOptions.put("name", "Twitter");
    twtOptions.put("status", twitterStatus);
    options.add(twtOptions);
    
    /*
     * Maps the name and status of each option to the two text views of a list row.
     */
    SimpleAdapter adapter = new SimpleAdapter(this, 
    		options,
    		android.R.layout.simple_list_item_2, 
    		new String[] {"name", "status"}, 
    		new int[] { android.R.id.text1, android.R.id.text2 }
    		);
    
    /*
     * Sets adapter to the list view to display them.
     */
    shareList.setAdapter(adapter);
    
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onResume() {
    	
    	/*
    	 * Logs the event and fills the list view through setMyAdapter (defined above).
    	 */
    	FlurryAgent.logEvent("SHARE_SELECTED");
    	// The rows are rebuilt on every resume. Login changes made in FacebookActivity or
    	// TwitterActivity then show when the user returns.
    	setMyAdapter();
        super.onResume();
    }

    /** {@inheritDoc} */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /*
     * Ends the flurry session on the activity Stop.
     */
    @Override
	 protected void onStop(){
    	super.onStop();
		// Ends the session that onStart opened.
		FlurryAgent.onEndSession(this);
    }
    
    
    
	@Override
	 protected void onListItemClick(ListView l, View v, int position, long id) {
		 super.onListItemClick(l, v, position, id);

		 /*
		  * Position is in 0-index value.
		  * When position is clicked for Facebook (0) then FacebookActivity is launched.
		  * For Twitter (1) TwitterActivity is launched.
		  */
		 switch ( position ) {
			// Positions follow the row order built in setMyAdapter. Reordering the rows there
			// requires changing these cases.
			case 0:
				FlurryAgent.logEvent("FACEBOOK_SELECTED");
				Intent fbIntent = new Intent(this, FacebookActivity.class);
				this.startActivity(fbIntent);
				break;
			case 1:
				FlurryAgent.logEvent("TWITTER_SELECTED");
				Intent twitIntent = new Intent(this, TwitterActivity.class);
				this.startActivity(twitIntent);
				break;
			}
	}
	
	
//Options Menu
	
	/** {@inheritDoc} */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:

        	/*
        	 * The home/up button closes this activity.
        	 */
            finish();
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
       
    }	

	/*
	 * Ends the session.
	 */
	@Override
	 protected void onDestroy() {
        super.onDestroy();
        FlurryAgent.onEndSession(this);
        
	 }
}
