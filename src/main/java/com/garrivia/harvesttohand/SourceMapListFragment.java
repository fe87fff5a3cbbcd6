/*
 * A map/list fragment tied to one source type, whose arguments carry only that type. onCreate
 * reads the type without loading any data. updateSources asks the data provider to fetch sources
 * of that type and passes this fragment as the receiver. onResume adds the type's description to
 * the tab subtitle.
 */
package com.garrivia.harvesttohand;

import android.os.Bundle;

import com.garrivia.harvesttohand.data.H2HDataProvider;

public class SourceMapListFragment extends MapListFragment {

	
	public static SourceMapListFragment newInstance(SourceType sourceType){
		SourceMapListFragment f = new SourceMapListFragment();
		
		Bundle args = new Bundle();
		args.putSerializable("SOURCETYPE", sourceType);
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Get SourceType, but do not query for sources.
		mSourceType = (SourceType) getArguments().getSerializable("SOURCETYPE");
	}

	@Override
	public void updateSources(){
		H2HDataProvider.getInstance(getActivity()).getSources(this, mSourceType);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ActionBarTabs theActivity = (ActionBarTabs)getSherlockActivity();
		theActivity.appendTabSubtitle(mSourceType.getDescription());
	}
	
}
