/*
 * Lists the source types for browsing; tapping one opens a SourceMapListFragment for that type
 * over the current screen. The list is read from H2HDataProvider in onCreate, and this fragment
 * registers as the provider's listener. It is shown through an ArrayAdapter set up in
 * onActivityCreated, which depends on onCreate having run first. A later sourceTypesUpdated call
 * refills that adapter, and onDestroy unregisters the listener. Every opened fragment is appended
 * to app.myFragments, which FragmentAddToStack uses to find the screen to detach on the next push.
 */
package com.garrivia.harvesttohand;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.garrivia.harvesttohand.data.H2HDataProvider;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ExploreActivity extends SherlockListFragment implements H2HDataProvider.H2HDataProviderListener {
	/**
	 * The list from the provider; the adapter built in onActivityCreated wraps it, and
	 * sourceTypesUpdated replaces the reference with each non-empty update.
	 */
	ArrayList<SourceType> mSourceTypes;
	H2HApplication app = H2HApplication.getInstance();
	
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Passing this registers the fragment for the provider's callbacks. The result must be set
		// before onActivityCreated hands mSourceTypes to the adapter.
		mSourceTypes = H2HDataProvider.getInstance(getActivity()).getSourceTypes(this);	
	}

	//Hide the email and route actions in the action bar
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The host activity's menu may lack these items, so each is looked up and hidden only when
		// present.
		if (menu.findItem(R.id.email) != null){
			menu.findItem(R.id.email).setVisible(false);
		}
		if (menu.findItem(R.id.route) != null){
			menu.findItem(R.id.route).setVisible(false);
		}
	}

	/**
	 * The cast means this fragment only works inside an ActionBarTabs activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((ActionBarTabs)getSherlockActivity()).removeTabSubtitle();
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // simple_list_item_1 shows each SourceType's toString() as its row text.
        setListAdapter(new ArrayAdapter<SourceType>(getActivity(), android.R.layout.simple_list_item_1, mSourceTypes));
    }
    
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The tapped SourceType is passed to newInstance and also assigned straight to the field
		// on the next line.
		SourceMapListFragment newFragment = SourceMapListFragment.newInstance((SourceType)getListView().getItemAtPosition(position));
		newFragment.mSourceType = (SourceType)getListView().getItemAtPosition(position);
		
		// The analytics parameter is the type's description in upper case, e.g. a description
		// "Farms" is logged as "FARMS".
		Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put("EXPLORE_TYPE", 
                newFragment.mSourceType.getDescription().toUpperCase());
        FlurryAgent.logEvent("EXPLORE_ITEM_SELECTED", flurryParams);
        
		// Sources are requested before the fragment is pushed.
		newFragment.updateSources();

		// This must run before the new fragment is added to app.myFragments. FragmentAddToStack
		// detaches the last entry of that list, which at this point is still the screen being
		// left.
		FragmentAddToStack.addFragmentToStack(getActivity(), newFragment, "ExploreMapList");
		
		// Appending afterwards makes this fragment the one detached by the next push from the
		// Explore tab.
		app.myFragments.add(newFragment);
	}
	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.explore, container,false);
		return v;
	}
	
	@Override
    public void onDestroy(){
    	// Stops the provider from calling back into this fragment after it is destroyed.
    	H2HDataProvider.getInstance(getActivity()).unregisterListener(this);
    	super.onDestroy();
    }
	
	@Override
	public void imagesUpdated(ArrayList<String> imagePaths) {}
	
	@Override
	public void sourceTypesUpdated(ArrayList<SourceType> sourceTypes) {
		// A null or empty update is ignored, so the list on screen stays as it was.
		if(sourceTypes != null && sourceTypes.size() > 0){
			mSourceTypes = sourceTypes;
			
			@SuppressWarnings("unchecked")
			ArrayAdapter<SourceType> adapter = (ArrayAdapter<SourceType>) this.getListAdapter();
			// The adapter is cleared and refilled one item at a time. mSourceTypes now points at
			// the new list, while the adapter keeps its own backing list.
			adapter.clear();
			for(SourceType sourceType : mSourceTypes){
				adapter.add(sourceType);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void sourcesUpdated(ArrayList<PartialBaseSource> sources) {}

	@Override
	public void sourcesUpdated(Cursor cursor) {}
}
