/*
 * Hosts a two-page pager, map at page 0 and list at page 1, switched only by the flip menu item.
 * SetAdapterTask loads the sources in the background from H2HDataProvider, choosing nearby,
 * favorites or the current source type, then attaches ViewPagerAdapter. The adapter builds a fresh
 * MapFragment or SourceListFragment under a tag made from app.type, removing earlier ones first.
 * The shared MapInstance.mapView is stripped of overlays and detached on attach, detach and view
 * reuse. onPause saves the map center and zoom in mapDetails, which is handed to the next
 * MapFragment. When no activity is available yet, loading is deferred through mSetAdapterNeeded
 * until onActivityCreated.
 */
package com.garrivia.harvesttohand;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garrivia.harvesttohand.data.H2HDataProvider;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.io.Serializable;
import java.util.ArrayList;

public class MapListFragment extends SherlockFragment implements H2HDataProvider.H2HDataProviderListener {
	H2HApplication app = H2HApplication.getInstance();

	ViewPagerAdapter mAdapter;
	int lastItemIndex = 0;
	public MapFragment mf;
	public SourceListFragment slf;
	public ArrayList<PartialBaseSource> mSources;
	BaseSource currentSource;
	public SourceType mSourceType;
	Menu myMenu;
	private CustomViewPager mViewPager;

	/**
	 * mIsNearby is set in onCreate from the runtime class; mSetAdapterNeeded marks a load that
	 * could not start because no activity was available.
	 */
	private boolean mIsNearby;
	private boolean mSetAdapterNeeded;

	//Constructor
	public MapListFragment() {
		mIsNearby = false;
		mSetAdapterNeeded = false;
	}

	/**
	 * Returns false in this class; the load paths and the Favorites listener choice test this
	 * method, while the pager tags test mIsNearby.
	 */
	public boolean isNearby() {
		return false;
	}

	private MapListFragment theFragment() {
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		if (this instanceof NearbyMapListFragment) {
			mIsNearby = true;
		}
		else {
			mIsNearby = false;
		}
	}

	@Override
	public void onAttach(Activity a) {
		// The shared map view may still sit in another parent; cleanup detaches it first so it can
		// be added here at index 0, behind the pager's other children.
		cleanup();
		if (mViewPager != null) {
			mViewPager.addView(MapInstance.mapView,0);
		}
		super.onAttach(a);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		cleanup();
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		// Runs the load that was deferred earlier and clears the flag so it runs once.
		if (mSetAdapterNeeded) {
			new SetAdapterTask().execute();
			mSetAdapterNeeded = false;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Needs MapInstance.mapView to be set; the center comes back in microdegrees, e.g.
		// 37774900 / 1E6 = 37.7749.
		GeoPoint gp = MapInstance.mapView.getMapCenter();
		mapDetails.lat = gp.getLatitudeE6() / 1E6;
		mapDetails.lng = gp.getLongitudeE6() / 1E6;
		mapDetails.zoomLevel = MapInstance.mapView.getZoomLevel();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// mSources is still null when no sources update arrived before the fragment ended.
		if (mSources != null) mSources.clear();
		if (mf != null && mf.mSources != null) {
			mf.mSources.clear();
		}
		if (slf != null) {
			if (slf.newSources != null) slf.newSources.clear();
			if (slf.getListAdapter() != null) {
				((ArrayAdapter<?>) slf.getListAdapter()).clear();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Balloons are hidden while holding the overlay list's lock, before the list is cleared,
	 * because cleared overlays can no longer be reached to hide them. The map view is then removed
	 * from whatever parent holds it.
	 */
	private void cleanup() {
		if (MapInstance.mapView != null) {
			synchronized(MapInstance.mapView.getOverlays()) {
				for (Overlay o : MapInstance.mapView.getOverlays()) {
					if (o instanceof CustomItemizedOverlay) {
						((CustomItemizedOverlay<?>)o).hideBalloon();
					}
				}
			}
			MapInstance.mapView.getOverlays().clear();

			ViewGroup parentViewGroup = (ViewGroup) MapInstance.mapView.getParent();
			if (parentViewGroup != null) {
				parentViewGroup.removeView(MapInstance.mapView);
			}
		}
	}

	/**
	 * The flip title names the page it switches to: on the map (page 0) it reads List, on the list
	 * (page 1) Map.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (menu.findItem(R.id.flip) != null) {
			menu.findItem(R.id.flip).setVisible(true);
		}

		if (mViewPager != null) {
			if (mViewPager.getCurrentItem() == 0) {
				menu.findItem(R.id.flip).setTitle("List");
			}
			else if (mViewPager.getCurrentItem() == 1) {
				menu.findItem(R.id.flip).setTitle("Map");
			}
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean bResult = true;

		switch (item.getItemId()) 
		{
		case R.id.flip:
		{
			// lastItemIndex records the page so onPostExecute restores it after the adapter is
			// rebuilt.
			if (mViewPager.getCurrentItem() == 0) {
				mViewPager.setCurrentItem(1, true);
				lastItemIndex = 1;
			}
			else {
				mViewPager.setCurrentItem(0, true);
				lastItemIndex = 0;
			}
			break;
		}

		default:
			bResult = super.onOptionsItemSelected(item);
			break;
		}
		return bResult;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public View onCreateView(LayoutInflater lf, ViewGroup viewGroup, Bundle bundle) {
		View view;

		// Inflate the fragment view and assign the ViewPager
		if (mViewPager == null)
		{
			// First creation: the pager is inflated once and kept for later calls.
			view = lf.inflate(R.layout.map_list, viewGroup, false);

			mViewPager =(CustomViewPager) view.findViewById(R.id.pager);
			// Swiping is off, so only the flip item changes pages.
			mViewPager.setPagingEnabled(false);

			//Add our change listener to our view pager
			if (app.type.equals("Favorites") && !(isNearby()))
			{
				// For Favorites, we also want to use our listener to give a notification for removed items
				mViewPager.setOnPageChangeListener(new FavoritesPageChangeListener(mViewPager));
			}
			else
			{
				// Only records which page was selected as an analytics event.
				mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
				{
					public void onPageScrollStateChanged(int state) {}
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
					public void onPageSelected(int position) {
						switch (position) {
						case 0:
							//map
							FlurryAgent.logEvent("MAP_VIEW_SELECTED");

							break;
						case 1:
							//list
							FlurryAgent.logEvent("LIST_VIEW_SELECTED");

							break;
						default:
							break;
						}
					}
				});
			}

			//Create our view pager adapter
			mAdapter = new ViewPagerAdapter(getActivity().getSupportFragmentManager());	

			//Get list/map data
			if (app.type.equals("Favorites") || (isNearby())) {
				//Check for activity first
				if (getActivity() != null) {
					// Only favorites and nearby lists load here; other types wait for
					// sourcesUpdated. app.type must be non-null since equals is called on it.
					new SetAdapterTask().execute();
				}
				else {
					mSetAdapterNeeded = true;
				}
			}
		}
		else {
			((ViewGroup) mViewPager.getParent()).removeAllViews();

			// Reuse path: the kept pager is removed from its old parent and the map view detached,
			// then reloaded and returned as this view.
			cleanup();

			//Check for activity first
			if (getActivity() != null) {
				new SetAdapterTask().execute();
			}
			else {
				mSetAdapterNeeded = true;
			}

			view = mViewPager;
		}

		return view;
	}

	/**
	 * Shows a blocking progress dialog on the main thread, queries in the background, then sets
	 * the adapter. onPreExecute needs getActivity(), which is why callers check it before execute.
	 */
	private class SetAdapterTask extends AsyncTask<Void,Void,Void>
	{
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(getActivity());
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage("Please wait...");
			pd.setCancelable(false);
			pd.setProgress(0);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// Nearby wins over Favorites; otherwise mSourceType must be set, since its
			// abbreviation selects the sources.
			if (isNearby()) {
				mSources = H2HDataProvider.getInstance(getActivity()).getMyNearbySources(currentSource);
			}
			else if (app.type.equals("Favorites")) {
				mSources = H2HDataProvider.getInstance(getActivity()).getMyFavorites();
			}
			else {
				mSources = H2HDataProvider.getInstance(getActivity()).getSources(mSourceType.getAbbrev());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Setting the adapter makes the pager request its pages again, so fresh fragments are
			// built from the new mSources.
			mViewPager.setAdapter(mAdapter);
			mViewPager.setCurrentItem(lastItemIndex);
			
			//Finished
			pd.setProgress(100);
			pd.dismiss();
		}
	}

	public void updateSources() {
		
	}

	/**
	 * Always two pages; each getItem call builds a new fragment and drops the previous one for
	 * that page.
	 */
	public class ViewPagerAdapter extends FragmentStatePagerAdapter 
	{
		private ArrayList<PartialBaseSource> theSources;
		private FragmentManager mFm;
		
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
			mFm = fm;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(final int position) {
			String tag;
			Fragment newFragment = null;

			switch (position) {
			case 0:
			{
				// E.g. app.type Favorites gives MapFavorites, or MapFavoritesNearby for the nearby
				// variant; the list page uses the same pattern with List.
				if (mIsNearby) {
					tag = "Map" + app.type + "Nearby";
				}
				else {
					tag = "Map" + app.type;
				}

				//Check fragments
				if (mf != null) {
					// Both the last map fragment this adapter made and any fragment already under
					// the tag are removed before the new one is added.
					mFm.beginTransaction().remove(mf).commit();
				}

				Fragment existingMapFragment = mFm.findFragmentByTag(tag);
				if (existingMapFragment != null) {
					mFm.beginTransaction().remove(existingMapFragment).commit();
					mf = null;
				}

				Bundle args = new Bundle();
				// mapDetails carries the center and zoom saved in onPause, so the new map opens
				// where the user left it.
				args.putSerializable("sources", mSources);
				args.putSerializable("mapDetails", mapDetails);

				newFragment = MapFragment.newInstance(args, mSourceType);
				((MapFragment)newFragment).setIsNearbyAndCurrentSource(mIsNearby, currentSource);
				// Registered under the tag so the next getItem call can find it and remove it.
				mFm.beginTransaction().add(newFragment, tag).commit();

				mf = (MapFragment)newFragment;
				break;
			}
			case 1:
			{
				if (mIsNearby) {
					tag = "List" + app.type + "Nearby";
				}
				else {
					tag = "List" + app.type;
				}

				//Check fragments
				if (slf != null) {
					mFm.beginTransaction().remove(slf).commit();
				}

				Fragment existingListFragment = mFm.findFragmentByTag(tag);
				if (existingListFragment != null) {
					mFm.beginTransaction().remove(existingListFragment).commit();
					slf = null;
				}

				// Same replace-by-tag steps as the map page, with the sources handed over
				// directly.
				newFragment = SourceListFragment.newInstance(mSourceType, mSources);
				((SourceListFragment)newFragment).setIsNearbyAndCurrentSource(mIsNearby, currentSource);
				mFm.beginTransaction().add(newFragment, tag).commit();
				slf = (SourceListFragment)newFragment;
				break;
			}
			default:
				break;
			}

			// Any position other than 0 or 1 yields null; getCount keeps the pager to those two.
			return newFragment;
		}
	}

	/**
	 * Serializable so it can travel in the MapFragment arguments; lat and lng are in degrees.
	 */
	public static class MapDetails implements Serializable {
		double lat;
		double lng;
		double lastLat;
		double lastLng;
		int zoomLevel; int mLastZoom;
	}

	/**
	 * One per fragment instance, surviving view recreation, so the map position carries over
	 * between loads.
	 */
	MapDetails mapDetails = new MapDetails();

	@Override
	public void imagesUpdated(ArrayList<String> images) {
		
	}

	@Override
	public void sourceTypesUpdated(ArrayList<SourceType> sourceTypes) {
		
	}

	@Override
	public void sourcesUpdated(ArrayList<PartialBaseSource> sources) {
		// doInBackground reassigns mSources from the provider, so the pager ends up built from
		// that query's result. The download can end before this fragment is attached; the load
		// then waits for onActivityCreated.
		mSources = sources;
		if (getActivity() != null) {
			new SetAdapterTask().execute();
		}
		else {
			mSetAdapterNeeded = true;
		}
	}

	@Override
	public void sourcesUpdated(Cursor c) {
	}
	
	/**
	 * Logs which page was chosen, then pushes pending favorite removals to the page now showing.
	 */
	private class FavoritesPageChangeListener implements ViewPager.OnPageChangeListener {

		private ViewPager mViewPager;

		public FavoritesPageChangeListener(ViewPager viewPager)
		{
			mViewPager = viewPager;
		}

		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}


		@Override
		public void onPageSelected(int position) 
		{
			mViewPager.getChildAt(position);
			switch (position) {
			case 0:
				//map
				FlurryAgent.logEvent("MAP_VIEW_SELECTED");

				break;
			case 1:
				//list
				FlurryAgent.logEvent("LIST_VIEW_SELECTED");

				break;
			default:
				break;
			}


			//Get our fragments
			String mapTag, listTag;

			if (mIsNearby) {
				mapTag = "Map" + app.type + "Nearby";
				listTag = "List" + app.type + "Nearby";
			}
			else {
				mapTag = "Map" + app.type;
				listTag = "List" + app.type;
			}


			MapFragment mapFragment = mf;
			SourceListFragment listFragment = slf;
			// Get our arraylist of removed favorites
			ArrayList<Favorite> removedFavs = RemovedFavorites.getInstance().getRemovedFavorites();
			// Only the selected page receives the removals; the list is then cleared, so the other
			// page never gets this batch.
			if (removedFavs.size() > 0)
			{
				// We have some removed favs so update the fragment that's being shown
				switch (position)
				{
				case 0:
					// Map view
					mapFragment.updateRemovedFavorites(removedFavs);
					break;
				case 1:
					// List view
					listFragment.updateRemovedFavorites(removedFavs);
					break;
				default:
					break;
				}
			}

			// Clear out the arraylist
			removedFavs.clear();
		}
	}
}
