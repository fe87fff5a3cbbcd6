/*
 * A map list whose sources are the user's favorites, requested from H2HDataProvider with itself as
 * listener.
 */
package com.garrivia.harvesttohand;

import com.garrivia.harvesttohand.data.H2HDataProvider;

public class FavoriteMapListFragment extends MapListFragment {
	@Override
	public void updateSources(){
		H2HDataProvider.getInstance(getActivity()).getFavorites(this);
	}
}
