package com.garrivia.harvesttohand;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garrivia.harvesttohand.data.H2HDataProvider;
import com.flurry.android.FlurryAgent;
import com.readystatesoftware.maps.TapControlledMapView;

/**
 * Main screen with four action-bar tabs. Explore, Events and Favorites each keep a stack of child
 * fragments in H2HApplication lists: myFragments, myEventFragments and myFavoriteFragments. The
 * last element is the visible top, and Back pops it. The static fields are shared with
 * TabListener.
 */
public class ActionBarTabs extends SherlockFragmentActivity 
{
	static ActionBar bar;
	static String currentTag;
	static FragmentManager fManager;
    /**
     * Captured once, when the class is loaded, and kept across activity instances; onDestroy
     * clears its stacks for that reason.
     */
    static H2HApplication app = H2HApplication.getInstance();

	public static class TabListener<T extends Fragment> implements ActionBar.TabListener {

	    private Fragment mFragment;
	    private final Activity mActivity;
	    private final String mTag;
	    private final Class<T> mClass;
	    private final Bundle mArgs;
	    

	    /**Constructor used each time a new tab is created.
	     *@param activity  The host Activity, used to instantiate the fragment
	     *@param tag  The identifier tag for the fragment ("Home", "Explore", "Events", "Favorites") 
	     *@param clz  The fragment's Class, used to instantiate the fragment
	     */
	    public TabListener(Activity activity, String tag, Class<T> clz) {
	        this(activity, tag, clz, null);
	    }

	    /**Constructor used each time a new tab is created.
	     * @param activity  The host Activity, used to instantiate the fragment
	     * @param tag  The identifier tag for the fragment ("Home", "Explore", "Events", "Favorites") 
	     * @param clz  The fragment's Class, used to instantiate the fragment
	     * @param args  Bundle arguments to pass into the Fragment 
	     */
	    public TabListener(Activity activity, String tag, Class<T> clz, Bundle args) {
	        mActivity = activity;
	        mTag = tag;
	        mClass = clz;
	        mArgs = args;
	        
	        
	        // Find tab by tag (if it was previously added)
	        // first time creation of fragment will set mFragment to null
	        mFragment = fManager.findFragmentByTag(mTag);
	        
	        // Check to see if we already have a fragment for this tab, probably
	        // from a previously saved state, and detach it so it starts out inactive.
	        if (mFragment != null && !mFragment.isDetached()) {
	            FragmentTransaction ft = fManager.beginTransaction();
	            ft.detach(mFragment);
	            ft.commit();
	        }
	    }
   
	    /** Respond to the activity and tab being visible to the user. 
	     * This method adds any detached fragments back to the fragment manager, attaching appropriately
	     */
	    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	    	
	    	// Records the selected tab on the application object before the fragment work below.
	    	app.type = mTag;
	    	
	    	if (mTag.equals("Home"))
	    	{FlurryAgent.logEvent("HOME_SELECTED");}
	    	else if (mTag.equals("Explore"))
	    	{FlurryAgent.logEvent("EXPLORE_SELECTED");}
	    	else if (mTag.equals("Events"))
	    	{FlurryAgent.logEvent("EVENTS_SELECTED");}
	    	else if (mTag.equals("Favorites"))
	    	{FlurryAgent.logEvent("FAVORITES_SELECTED");}
	    	// Check if the fragment is already initialized
	        mFragment = fManager.findFragmentByTag(mTag);
	        
	        // removeFragments uses currentTag to decide which stack Back pops, so it must follow
	        // the last selected tab.
	        currentTag = mTag;

	        FragmentTransaction myFt = fManager.beginTransaction();
	        
	        if (mFragment == null) {
	            // If not, instantiate and add it to the activity
	            
	        	if (mTag.equals("Events") /*Implies List*/)
	        	{
	        	    // Events does not use mClass or mArgs; its root list is built with the "E"
	        	    // source type and loads its sources before being added.
	        	    mFragment = SourceMapListFragment.newInstance(
	        			H2HDataProvider.getInstance(mActivity).getSourceType("E")); // E for events
	        	    // Set the source type on the new fragment directly and load its sources
	        	    ((SourceMapListFragment) mFragment).mSourceType = H2HDataProvider.getInstance(mActivity).getSourceType("E"); // E for events
	        	    ((SourceMapListFragment) mFragment).updateSources();
	        	}
	        	else if (mTag.equals("Favorites")) 
	        	{
	        		// Favorites also ignores mClass and mArgs.
	        		mFragment = new FavoriteMapListFragment();
	        	}
	        	else 
	        	{
	        		mFragment = Fragment.instantiate(mActivity, mClass.getName(), mArgs);
	        	}
	        	
	        	// Added under mTag, so findFragmentByTag finds this root when the tab is selected
	        	// again or when a stack empties.
	        	myFt.add(android.R.id.content, mFragment, mTag);
	        	myFt.commit();
	        } else {
	            // If it exists, simply attach it in order to show it
	        	if ((mTag.equals("Events") && app.myEventFragments.size()>0) || 
	        			mTag.equals("Favorites") &&  app.myFavoriteFragments.size()>0 ||
	        			mTag.equals("Explore") && app.myFragments.size()>0)
	        	{
	        		// A child fragment is shown instead of the root one
	        	}
	        	else if (mTag.equals("Explore"))
	        	{
	        		myFt.attach(mFragment);
	        	}
	        	else if (mTag.equals("Home"))
	        	{
	        		myFt.attach(mFragment);
	        	}
	        	else
	        	{
	        		myFt.attach(mFragment);
	        	}
	        	// Only the top of the tab's stack is attached; earlier entries stay detached. With a
	        	// non-empty stack, the root stays detached.
	        	if (mTag.equals("Explore")) 
	        	{
		    		if (app.myFragments.size()>0)
		    		{
			    		myFt.attach(app.myFragments.get(app.myFragments.size()-1));
		    		}
	        	}
	        	else if (mTag.equals("Events")) 
	        	{
		    		if (app.myEventFragments.size()>0)
		    		{
			    		myFt.attach(app.myEventFragments.get(app.myEventFragments.size()-1));
		    		}
	        	}
	        	else if (mTag.equals("Favorites"))
	        	{
		    		if (app.myFavoriteFragments.size()>0)
		    		{
			    		myFt.attach(app.myFavoriteFragments.get(app.myFavoriteFragments.size()-1));
		    		}
	        	}
		    		
				// One commit covers both the root and the top-child attach.
				myFt.commit();
	        	
	        }
	        // Tag the selected tab
	        bar.setSubtitle((String)tab.getTag());
	    }

	    /** Respond to the user hiding the tab.
	     * This method detaches the tab's fragments, including the child fragments of Explore's map lists. */
	    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) 
	    {
	        // The framework-supplied ft is not used; this separate transaction is committed at the
	        // end.
	        FragmentTransaction myFt = fManager.beginTransaction();

	        myFt.detach(mFragment);
	        
	        if (mTag.equals("Explore")) {
	        	if (app.myFragments.size()>0)
	        	{
	        		for (int i=0; i<app.myFragments.size(); i++)
	        		{
	        			if (app.myFragments.get(i) instanceof MapListFragment)
	        			{
	        				MapListFragment f = (MapListFragment) app.myFragments.get(i);
	    	        		// Each MapListFragment's mf and slf fragments are detached along with
	    	        		// it.
	    	        		myFt.detach(f.mf);
	    	        		myFt.detach(f.slf);
	        			}
	        			myFt.detach(app.myFragments.get(i));
	        		}
	        	}
	        } else if (mTag.equals("Events")) {
	        	if (app.myEventFragments.size()>0)
	        	{
	        		for (int i=0; i<app.myEventFragments.size(); i++)
	        		{
	            		// Every stacked fragment is detached, not only the top, so none stays
	            		// showing under another tab.
	            		myFt.detach(app.myEventFragments.get(i));
	            		
	        		}
	        	}	        	
		        	        	
	        } else if (mTag.equals("Favorites")) {
	        	if (app.myFavoriteFragments.size()>0)
	        	{
	        		for (int i=0; i<app.myFavoriteFragments.size(); i++)
	        		{
	            		myFt.detach(app.myFavoriteFragments.get(i));
	            		
	        		}
	        	}	        	

	        }
	        
	        myFt.commit();
	        
	    }

	    /**
	     * Reselecting the current tab leaves its stack as it is.
	     */
	    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) 
	    {

	    }
	}

	TapControlledMapView mMapView;
	static Handler mHandler;

	/**
	 * Appends the source type only when the Explore tab is selected; for example, sourceType "X"
	 * gives the subtitle "Explore:X". Other tabs keep their plain subtitle.
	 */
	public void appendTabSubtitle (String sourceType) {
		String tabTag = (String) bar.getSelectedTab().getTag();
		if (tabTag.equals("Explore"))
		{
			bar.setSubtitle(tabTag+":"+sourceType);
		}
	}
	
	
	/**
	 * Restores the subtitle to the bare tab tag, undoing appendTabSubtitle.
	 */
	public void removeTabSubtitle () {
		String tabTag = (String) bar.getSelectedTab().getTag();
		bar.setSubtitle(tabTag);
	}
	
	
	public String getSelectedTabTag () {
		return (String) bar.getSelectedTab().getTag();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Create the shared MapView up front
		mMapView = new TapControlledMapView(this, getResources().getString(R.string.H2HRELEASEMAPKEY));
		
		// Make the map clickable
		mMapView.setClickable(true);
				
	    // Overlay layer at the bottom of the map holding a current location button
	    RelativeLayout v = new RelativeLayout(this);  
	    v.setBackgroundColor(getResources().getColor(android.R.color.black));
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	    		RelativeLayout.LayoutParams.FILL_PARENT,
	    		RelativeLayout.LayoutParams.WRAP_CONTENT);	
	    // Pins the overlay to the bottom of the map.
	    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
	    
	    ImageView currentLocationButton = new ImageView(this);
	    Drawable drawable = getResources().getDrawable(android.R.drawable.ic_menu_mylocation);
	    currentLocationButton.setImageDrawable(drawable);
	    
	    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
	    v.addView(currentLocationButton);
	    
	    // Index 0 places the overlay before any views the map adds later.
	    mMapView.addView(v, 0, params);

		// One map view is created per activity and handed out through MapInstance, and the tap
		// flag starts false.
		MapInstance.mapView = mMapView; // Shared map instance
        MapInstance.didTapMarker = false;
        
		// fManager and bar must be set before any tab is built. The TabListener constructor calls
		// fManager.findFragmentByTag, and adding the first tab selects it, which runs
		// onTabSelected and uses bar.
		fManager = getSupportFragmentManager();

		bar = getSupportActionBar();
		app.myBar = bar;
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS); 
		
		View home = LayoutInflater.from(this).inflate(R.layout.home_tab, null, false);
		View explore = LayoutInflater.from(this).inflate(R.layout.explore_tab, null, false);
		View events = LayoutInflater.from(this).inflate(R.layout.events_tab, null, false);
		View favorites = LayoutInflater.from(this).inflate(R.layout.favorites_tab, null, false);
		
		// Home selected
		bar.addTab(bar.newTab()
				.setCustomView(home)
				.setTag("Home")
				.setTabListener(new TabListener<HomeFragment>
                (this, "Home", HomeFragment.class)));

		// Explore selected
		bar.addTab(bar.newTab()
				.setCustomView(explore)
				.setTag("Explore")
				.setTabListener(new TabListener<ExploreActivity>
                (this, "Explore", ExploreActivity.class)));

		// Events selected
		bar.addTab(bar.newTab()
				.setCustomView(events)
				.setTag("Events")
				.setTabListener(new TabListener<MapListFragment>
                (this, "Events", MapListFragment.class)));

		// Favorites selected
		bar.addTab(bar.newTab()
				.setCustomView(favorites)
				.setTag("Favorites")
				.setTabListener(new TabListener<MapListFragment>
                (this, "Favorites", MapListFragment.class)));
		
		// onSaveInstanceState stores nothing, so "tab" is never present. getInt then returns its
		// default 0, the Home tab.
		if (savedInstanceState != null) {
		  bar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
		}
		
	}

	/** Saves no instance state. */
	@Override
	protected void onSaveInstanceState (Bundle outState) 
	{
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.FLURRY_KEY));

    }


    /** Inflates the action bar menu
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {

    	// The menu holds the share and info items handled in onOptionsItemSelected.
    	getSupportMenuInflater().inflate(R.menu.menu, menu);
        return true;

    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;

        switch(item.getItemId()) {
        case R.id.share:
        	Intent intent = new Intent(this, ShareListActivity.class);
    	    startActivity(intent);
    	    break;
        case R.id.info:
        	Intent i = new Intent(this, AboutActivity.class);
    	    startActivity(i);
	        break;
        default:

        	ret = super.onOptionsItemSelected(item);

        }

        return ret;

    }
   
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
        
    }
    

    
    /** Switch to the previous fragment in the current set of fragments, or to the appropriate Tab's root level fragment; finish at the root level */
    void removeFragments()
    {
    	// A single transaction is committed at the end, even on the paths that call finish().
    	FragmentTransaction ft = fManager.beginTransaction();

    	if (currentTag.equals("Explore")) {
    		if (app.myFragments.size()>0)
    		{
	    		// Pops the top fragment from both the fragment manager and the stack. The new top
	    		// is then attached, or the tab's root, found by its tag, when the stack is now
	    		// empty.
	    		ft.remove(app.myFragments.get(app.myFragments.size()-1));
	    		app.myFragments.remove(app.myFragments.size()-1);
	    		if (app.myFragments.size()>0)
	    		{
		    		ft.attach(app.myFragments.get(app.myFragments.size()-1));
	    		}
	    		else 
	    		{
	    			Fragment f = fManager.findFragmentByTag("Explore");
	    			if (f != null)
	    			{
	    				ft.attach(f);
	    			}
	    		}
    		}
    		else
    		{
    			// An empty stack means the tab is already at its root, so Back closes the
    			// activity.
    			this.finish();
    		}
        } else if (currentTag.equals("Events")) 
		{
        	if (app.myEventFragments.size()>0)
    		{
        		ft.remove(app.myEventFragments.get(app.myEventFragments.size()-1));
        		app.myEventFragments.remove(app.myEventFragments.size()-1);
        		if (app.myEventFragments.size()>0)
	    		{
		    		ft.attach(app.myEventFragments.get(app.myEventFragments.size()-1));
	    		}
	    		else 
	    		{
	    			Fragment f = fManager.findFragmentByTag("Events");
	    			if (f != null)
	    			{
	    				ft.attach(f);
	    			}
	    		}
    		}
    		else
    		{
    			this.finish();
    		}
        } else if (currentTag.equals("Favorites")) 
		{
        	if (app.myFavoriteFragments.size()>0)
    		{
        		//	Remove fragment
        		ft.remove(app.myFavoriteFragments.get(app.myFavoriteFragments.size()-1));
        		
        		//	Remove from app list
        		app.myFavoriteFragments.remove(app.myFavoriteFragments.size()-1);
        		if (app.myFavoriteFragments.size()>0)
	    		{
        			//	Reattach the previous fragment
		    		ft.attach(app.myFavoriteFragments.get(app.myFavoriteFragments.size()-1));
	    		}
	    		else 
	    		{
	    			Fragment f = fManager.findFragmentByTag("Favorites");
	    			if (f != null)
	    			{
	    				ft.attach(f);
	    			}
	    		}
    		}
    		else
    		{
    			this.finish();
    		}
        } else {
			// Any tag other than the three with stacks, Home included, closes the activity on
			// Back.
			this.finish();
        }
    	
    	ft.commit();
    }
    
    
    /** Intercept the Back button and use a custom back path for the Tab's fragments 
     * If we've gotten past the root level, simply remove the last fragment in the list.
     * If we're at the root level, call finish().
     */
	@Override
	public void onBackPressed(){
		// pop fragment from the current tab's fragment list
		removeFragments();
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

    @Override
    protected void onDestroy() {
          super.onDestroy();
          // The shared stacks hold fragments of this activity's manager; clearing them keeps a
          // later instance from reusing them.
          H2HDataProvider.getInstance(this).resetContext();
          
          app.myFragments.clear();
          app.myEventFragments.clear();
          app.myFavoriteFragments.clear();
        
          FlurryAgent.onEndSession(this);
    }
    
}
