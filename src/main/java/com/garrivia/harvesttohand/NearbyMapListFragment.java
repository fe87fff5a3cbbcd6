/*
 * Shows the sources near one given source in the map list. newInstance stores that source in the
 * arguments bundle under "SOURCE", onCreate reads it back into currentSource, and updateSources
 * passes it to the data provider's nearby query.
 */
package com.garrivia.harvesttohand;

import android.os.Bundle;

import com.garrivia.harvesttohand.data.H2HDataProvider;

/**
 * Fragment that shows the sources near the current source.
 */
public class NearbyMapListFragment extends MapListFragment {

    public static NearbyMapListFragment newInstance(BaseSource source) {
        NearbyMapListFragment f = new NearbyMapListFragment();
        Bundle args = new Bundle();
        args.putSerializable("SOURCE", source);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Depends on the fragment having been built with newInstance, which is the only code shown
        // that puts "SOURCE" into the arguments; updateSources reads currentSource, so it must run
        // after this.
        currentSource = (BaseSource) getArguments().getSerializable("SOURCE");
    }

    @Override
    public void updateSources() {
        // Passes this fragment along with the restored source, so the nearby query is made for the
        // source chosen at creation.
        H2HDataProvider.getInstance(getActivity()).
                        getSourcesNearby(this, currentSource);
    }

    @Override
    public boolean isNearby() {
        return true;
    }
}
