/*
 * Shows the app's about screen. Each of the three image buttons logs an analytics event, then
 * opens a web page in whichever app handles an ACTION_VIEW intent. The legal button shows an
 * embedded WebView loaded from a bundled HTML asset and starts an action mode; dismissing that
 * mode hides the WebView again. The analytics session opens in onStart and closes in onStop, so
 * each visible period of the activity forms one session.
 */
package com.garrivia.harvesttohand;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.ActionMode.Callback;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

public class AboutActivity extends SherlockActivity {

	/**
	 * Stays null until the legal button is first clicked.
	 */
	WebView mWebView;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.about);
        
        // The up arrow this enables arrives as android.R.id.home in onOptionsItemSelected, which
        // finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        ImageButton ff_button = (ImageButton)findViewById(R.id.ff_button);
        ImageButton anico_button = (ImageButton)findViewById(R.id.anico_button);
        ImageButton h2h_button = (ImageButton)findViewById(R.id.h2h_button);
        Button legal_button = (Button)findViewById(R.id.legal_button);
        
        // The three link listeners share one pattern: log the event first, then start the browse
        // intent, so the event is recorded even if the user never returns.
        ff_button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					FlurryAgent.logEvent("FARM_FAMILY_WEBSITE");
					
					Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.farm-insurer.example"));

					startActivity(browse);
				}
        });
                       
        anico_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				FlurryAgent.logEvent("ANICO_WEBSITE");
				
				Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.life-insurer.example"));

				startActivity(browse);
			}
		});
          
        h2h_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				FlurryAgent.logEvent("HARVEST_TO_HAND_WEBSITE");
				
				Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.produce-finder.example"));

				startActivity(browse);
			}
		});
        
        legal_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	FlurryAgent.logEvent("LEGAL_NOTICES_VIEWED");
				// mWebView is assigned only here. LegalActionMode.onDestroyActionMode relies on
				// it, which holds because this click is the only place that mode is started.
				mWebView = (WebView)findViewById(R.id.webkit);
				mWebView.setVisibility(View.VISIBLE);
				mWebView.loadUrl("file:///android_asset/Legal.html");
				
				// onCreateActionMode returns true, so the mode is shown at once while the notices
				// are on screen.
				startActionMode(new LegalActionMode());

            }
        });
    }
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // The session key comes from a string resource and is matched by onEndSession in onStop.
	    FlurryAgent.onStartSession(this, getString(R.string.FLURRY_KEY));
	}

    
    @Override
    protected void onResume() {
        super.onResume();

        // This fires on every resume, so coming back from a browser page logs the event again.
        FlurryAgent.logEvent("INFORMATION_SELECTED");
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Returns true without inflating anything, so the options menu exists but stays empty.
    	return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
    	// Only the home item is handled here; any other id goes to the superclass and its result
    	// is returned.
    	switch(item.getItemId()) {
	    	case android.R.id.home:
	    		finish();
	    	break;
	    	default:
	    		ret = super.onOptionsItemSelected(item);
    	}
    	return ret;
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
    
    /** Action mode shown while the legal notices are visible; hides them when dismissed. */
    private final class LegalActionMode implements Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the mode's menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Finishing the mode on any item click triggers onDestroyActionMode below.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
			// INVISIBLE hides the WebView but keeps its layout space, unlike GONE.
			mWebView.setVisibility(View.INVISIBLE);
        }
    };

}
