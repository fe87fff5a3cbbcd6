/*
 * Shows a list of sources with banded section headers, sortable by distance or date, where each
 * row can open a detail view or change a favorite. The arguments supply the source type and a copy
 * of the sources, and onCreate copies them into mSources. onCreateView wires the sort radio
 * buttons and calls setMyListAdapter, which sorts mSources, wraps each entry in a Placeholder and
 * binds the result to an ArrayAdapter. The favorite buttons and removeFavoriteFromDisplay find
 * entries in mSources by list position, so mSources and the adapter must stay in the same order.
 */
package com.garrivia.harvesttohand;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garrivia.harvesttohand.data.H2HDataProvider;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class SourceListFragment extends SherlockListFragment {

	private SourceType mSourceType;
	private ArrayList<PartialBaseSource> mSources;
	private boolean mFavorites;
	/**
	 * Current sort key, either "Distance" or "Date", which are the tags set on the radio buttons;
	 * null is treated as "Distance".
	 */
	private String mType;
	ArrayList<Placeholder> newSources; //this is what we want to display in the list, the array is made from mSources
	H2HApplication app = H2HApplication.getInstance();
	/**
	 * When true, the list shows the sources near currentSource, with currentSource pinned in the
	 * first row.
	 */
	boolean isNearby;
	BaseSource currentSource;
	/**
	 * Header view holding the sort radio buttons; getView shows or hides it while binding rows.
	 */
	View header;
	
	class Placeholder{ //a list entry that may carry a section header for distance and date
		/**
		 * Miles to the user or, in nearby mode, to currentSource; it stays 0.0 when no location is
		 * known.
		 */
		double distance;
		PartialBaseSource source;
		boolean hasSectionHeader;
		String sectionText;
	}
	
	public static SourceListFragment newInstance(SourceType sourceType, ArrayList<PartialBaseSource> sources){
		SourceListFragment f = new SourceListFragment();
		
		Bundle args = new Bundle();
		args.putSerializable("SOURCETYPE", sourceType);
		// The clone gives the arguments their own list, so later changes to the caller's list do
		// not reach the fragment.
		args.putSerializable("SOURCES", (ArrayList<PartialBaseSource>) sources.clone());
		f.setArguments(args);
		
		return f;
	}
	
	/**
	 * Only replaces mSources; the rows do not change until setMyListAdapter runs again.
	 */
	public void reloadSources(ArrayList<PartialBaseSource> sources){
		mSources = (ArrayList<PartialBaseSource>) sources.clone();
	}
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}
	
	public void onStart(){
		super.onStart();
		
		//enable fast scrolling for the list
		getListView().setFastScrollEnabled(true);
	}
	
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Empties both backing lists and then detaches the adapter.
		mSources.clear();
		newSources.clear();
		((ArrayAdapter<Placeholder>)getListAdapter()).clear();
		setListAdapter(null);
	}
	
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
						
		mSourceType = (SourceType) getArguments().getSerializable("SOURCETYPE");
		// A copy, so that onDestroy's clear leaves the arguments whole for a recreated fragment.
		mSources = (ArrayList<PartialBaseSource>) ((ArrayList<PartialBaseSource>) getArguments().getSerializable("SOURCES")).clone();
		
		setHasOptionsMenu(true);
	};
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}
	
	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	};
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Only renames a flip item that is already in the menu; this fragment inflates no menu
		// items of its own.
		if(menu.findItem(R.id.flip) != null) menu.findItem(R.id.flip).setTitle("Map");
	};
	
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case R.id.flip:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	void setIsNearbyAndCurrentSource(boolean val, BaseSource source) { //used when listing the sources near a selected source
		isNearby = val;
		currentSource = source;
	}
	
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Items are Placeholders, so the source comes from ph.source.
		Placeholder ph = (Placeholder)getListView().getItemAtPosition(position);
		
		//if is favorites and not favorite go no where OTHERWISE move on 
    	if(app.type.equals("Favorites") && ph.source instanceof Favorite && !(H2HDataProvider.getInstance(getActivity()).favoriteExists(ph.source.getId()))) return; 
    	// The detail fragment gets the clicked source and the nearby flag.
    	Bundle b = new Bundle();
    	b.putSerializable("source", ph.source);
		b.putBoolean("isNearby", isNearby);
    	Fragment newFragment = DetailFragment.newInstance(b);
    	// The back-stack tag is built from the current tab type, for example "Explore" gives
    	// "ExplorelistDetails".
    	FragmentAddToStack.addFragmentToStack(getActivity(), newFragment, app.type+"listDetails");
    	// The new fragment is also recorded in the list kept for the current tab; any other tab
    	// type records nothing.
    	if (app.type.equals("Explore")) app.myFragments.add(newFragment);
    	else if (app.type.equals("Events")) app.myEventFragments.add(newFragment);
    	else if (app.type.equals("Favorites")) app.myFavoriteFragments.add(newFragment);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.explore_type_list, container, false);
				
		// The sort controls are in the inflated layout's header, not in the list rows.
		header = v.findViewById(R.id.header);
		RadioGroup radioGrp = (RadioGroup)header.findViewById(R.id.radioGroup);
		RadioButton rbDistance = (RadioButton)radioGrp.findViewById(R.id.sortByDistance);
		RadioButton rbDate = (RadioButton)radioGrp.findViewById(R.id.sortByDate);
		
		// The tags become mType when a button is checked, so they must match the strings that
		// populateMySources compares against.
		rbDistance.setTag("Distance");
		rbDate.setTag("Date");
		
		rbDistance.setOnCheckedChangeListener(new RadioButtonOnCheckChangedListener());
		rbDate.setOnCheckedChangeListener(new RadioButtonOnCheckChangedListener());
		
		//populate sources with the default being distance
		setMyListAdapter();
		
		return v;
	}
	
	/**
	 * Rebuilds the whole list from mSources each time it is called, so a change of sort or of data
	 * takes effect here.
	 */
	private void setMyListAdapter(){
		
		//populate sources
		newSources = populateMySources();
		
		// The Placeholder list is the adapter's backing list, and each row is bound to the fields
		// of its Placeholder.
		setListAdapter(new ArrayAdapter<Placeholder>(getActivity(), R.layout.explore_type_item, R.id.title, newSources) {

			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView = super.getView(position, convertView, parent);

				TextView title = (TextView) rowView.findViewById(R.id.title);
				title.setText(getItem(position).source.getDisplayName());
				
				//sets up if separator headers should show up
				TextView separator = (TextView)rowView.findViewById(R.id.separator);
				// Rows are recycled, so the separator must be hidden as well as shown, or an old
				// header would stay on a reused row.
				if(getItem(position).hasSectionHeader){
					separator.setVisibility(View.VISIBLE);
					separator.setText(getItem(position).sectionText);
				}
				else{
					separator.setVisibility(View.GONE);
				}
				
				TextView distance = (TextView) rowView.findViewById(R.id.distance);
				//don't show a distance for the selected source
				if(getItem(position).hasSectionHeader && getItem(position).sectionText.equalsIgnoreCase("Selected")){
					distance.setText("");
				}
				else if (getItem(position).distance >= 0) distance.setText((String.format("%.1f", (getItem(position).distance))) + (" miles"));
				else distance.setText("");
				
				//if we have an event lets set up a date
				TextView date = (TextView) rowView.findViewById(R.id.date);
				// Events ("E") outside the Favorites tab show MM/dd/yyyy dates, and an end date of
				// 0 means only the start date is shown.
				if(getItem(position).source.getSourceType().equals("E") && !app.type.equals("Favorites")){
					
					date.setVisibility(View.VISIBLE);
					// The shared sort header's visibility is set again for every row that is
					// bound, so it follows whichever row was rendered last.
					header.setVisibility(View.VISIBLE);
					Date d = new java.sql.Date(getItem(position).source.getStartDate());
						
					if(getItem(position).source.getEndDate()!=0){
						
						Date e_d = new java.sql.Date(getItem(position).source.getEndDate());
						date.setText((DateFormat.format("MM/dd/yyyy", (d)).toString()) + (" - ") + (DateFormat.format("MM/dd/yyyy", (e_d)).toString()));
						
					}
					else{
						date.setText(DateFormat.format("MM/dd/yyyy", (d)));
					}
					
				}
				else if(app.type.equals("Favorites") && getItem(position).source.getSourceType().equals("E")){
				
					//events listed under favorites
					date.setVisibility(View.VISIBLE);
					// Events in the Favorites tab use java.sql.Date's own year-month-day text
					// instead of the MM/dd/yyyy format.
					Date d = new java.sql.Date(getItem(position).source.getStartDate());
					
					if(getItem(position).source.getEndDate()!=0){
						Date e_d = new java.sql.Date(getItem(position).source.getEndDate());
						date.setText(d.toString() + (" - ") + e_d.toString());
					}
					else{
						date.setText(d.toString());
					}
				}
					
				else{
					
					// INVISIBLE keeps the date's space in the row layout, while the header is
					// removed completely.
					date.setVisibility(View.INVISIBLE);
					header.setVisibility(View.GONE);
					
				}

				ImageView favorite = (ImageView) rowView.findViewById(R.id.favoritesButton);

				if(getItem(position).source.isFavorite()){
					favorite.setImageResource(R.drawable.fav_selected);
				}
				else{
					favorite.setImageResource(R.drawable.fav_unselected);
				}
				
				// On the Favorites tab, outside nearby mode, tapping the star removes the
				// favorite; everywhere else it toggles the favorite.
				if(((ActionBarTabs)getSherlockActivity()).getSelectedTabTag().equals("Favorites") && !isNearby )
					favorite.setOnClickListener(new FavoriteFavoritesOnClickListener());
				else
					favorite.setOnClickListener(new SourceFavoritesOnClickListener());
				return rowView;
			}
		});
	}
	
	/**
	 * Returns 0 when the user's location is unknown.
	 */
	public double getDistanceInMiles(double lat, double lng){
		Location locA = new Location("");
		Location locB = new Location("");
		locB.setLatitude(lat);
		locB.setLongitude(lng);

		double miles = 0.0;
		GeoPoint geoPoint = app.myCurrentGeoPoint;
		if(geoPoint != null){
			// GeoPoint stores microdegrees, so 40712800 / 1E6 gives 40.7128 degrees.
			Double latitude = geoPoint.getLatitudeE6()/1E6;
			Double longitude = geoPoint.getLongitudeE6()/1E6;
			locA.setLatitude(latitude);
			locA.setLongitude(longitude);

			float distance = locA.distanceTo(locB);
			// Converts meters to miles: 1609.344 m × 0.00062137119 ≈ 1.0 mile.
			miles = distance * 0.00062137119;
		}
		
		return miles;
	}
	
	/**
	 * Needs no current location, which is why nearby mode uses it to measure from currentSource.
	 */
	public double getDistanceBetween(double lat1, double lng1, double lat2, double lng2){
		Location locA = new Location("");
		Location locB = new Location("");
		locB.setLatitude(lat1);
		locB.setLongitude(lng1);
		locA.setLatitude(lat2);
		locA.setLongitude(lng2);
		
		double miles = 0.00;
		float distance = locA.distanceTo(locB);
		miles = distance * 0.00062137119;
		
		return miles;
		
	}
	
	public class SourceFavoritesOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// getPositionForView gives the list position, including the pinned row in nearby mode.
			int position = getListView().getPositionForView((View) v.getParent()); //the parent is the row holding the button
			if(isNearby){
				// Row 0 in nearby mode is currentSource, which is not part of mSources; a Favorite
				// there is left unchanged.
				if(position == 0){
					if(!(currentSource instanceof Favorite)){
						currentSource.toggleFavorite();
						setupFavoriteImage(currentSource, (ImageView)v);
					}
				}
				else{
					position--; //the selected source takes the first row, so the rest are off by one
					mSources.get(position).toggleFavorite();
					setupFavoriteImage(mSources.get(position), (ImageView)v);
				}
				
			}
			else{
				// Outside nearby mode, list positions and mSources indexes are the same.
				mSources.get(position).toggleFavorite();
				setupFavoriteImage(mSources.get(position), (ImageView)v);
			}
		}
		
	}
	
	public class FavoriteFavoritesOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			int position = getListView().getPositionForView((View) v.getParent());
			// Records the removal before the row is taken out of the display.
			RemovedFavorites.getInstance().favoriteRemoved((Favorite)mSources.get(position));
			removeFavoriteFromDisplay(position);
		}
	}
	
	/**
	 * toggleFavorite has already run, so isFavorite gives the new state. The open map balloon is
	 * updated too when it shows the same source.
	 */
	private void setupFavoriteImage(PartialBaseSource source, ImageView imageView){
		ImageView i = null;
		if(app.currentBalloon != null) i = (ImageView)app.currentBalloon.findViewById(R.id.balloon_item_image);
		
		if(source.isFavorite()){
			FlurryAgent.logEvent("FAVORITE_MARKED");
			imageView.setImageResource(R.drawable.fav_selected);
			if(i != null && app.currentSource != null && app.currentSource.equals(source))
				i.setImageResource(R.drawable.fav_selected);
		}
		else{
			imageView.setImageResource(R.drawable.fav_unselected);
			if(i != null && app.currentSource != null && app.currentSource.equals(source))
				i.setImageResource(R.drawable.fav_unselected);
		}
	}
	
	private void sortByDistance(){
		Collections.sort(mSources, new Comparator<PartialBaseSource>() {

			public int compare(PartialBaseSource object1, PartialBaseSource object2) {
				// With no current location every pair compares equal, and Collections.sort is
				// stable, so the existing order stays.
				return (app.myCurrentGeoPoint == null ? 0 : Double.compare(object1.getDistance(app.myCurrentGeoPoint.getLatitudeE6() / 1E6, app.myCurrentGeoPoint.getLongitudeE6() / 1E6), object2.getDistance(app.myCurrentGeoPoint.getLatitudeE6() / 1E6, app.myCurrentGeoPoint.getLongitudeE6() / 1E6))); 
			}
		});
	}
	
	private void sortByDate(){

		Collections.sort(mSources, new Comparator<PartialBaseSource>() {

			public int compare(PartialBaseSource object1, PartialBaseSource object2) {
				// Compares the long values directly instead of subtracting them, so a large gap
				// cannot overflow when cast to int.
				return object1.getStartDate() < object2.getStartDate() ? -1 : (object1.getStartDate() > object2.getStartDate() ? 1 : 0);
			}
		});
	}
	
	private void sortByName(){
		//sort everything by name
		Collections.sort(mSources, new Comparator<PartialBaseSource>() {
			
			public int compare(PartialBaseSource object1, PartialBaseSource object2) {
				String name1 = object1.getDisplayName();
				String name2 = object2.getDisplayName();
				
				// String.compareTo is case-sensitive, so every uppercase initial sorts before any
				// lowercase one.
				return name1.compareTo(name2);
			}
		});
	}
	
	/**
	 * Each band header goes only on the first row of its band, tracked by the flags below. For
	 * example, sorted distances 3, 12 and 40 give "Less than 25 miles" on the 3 row, no header on
	 * the 12 row and "Less than 50 miles" on the 40 row.
	 */
	private ArrayList<Placeholder> populateMySources(){
		//for adding section header
		boolean lessThan25added = false;
		boolean lessThan50added = false;
		boolean lessThan100added = false;
		boolean lessThan250added = false;
		boolean lessThan500added = false;
		boolean moreThan500added = false;
		boolean todayAdded = false;
		boolean upcomingAdded = false;
		boolean nearbyAdded = false;
		
		// The sort is applied to mSources itself, so later position lookups in the listeners
		// depend on this order.
		if(mType == null){
			sortByDistance();
			mType = "Distance";
		}
		else if(mType.equals("Distance")){
			sortByDistance();
			mType = "Distance";
		}
		else if(mType.equals("Date")){
			sortByDate();
			mType = "Date";
		}
		
		
		ArrayList<Placeholder> newSources = new ArrayList<Placeholder>();
		
		//if we have Nearby lets add the selected source
		if(isNearby){
			// In nearby mode the list is sorted by name, replacing the distance or date order just
			// applied.
			sortByName();

			// The pinned first row shifts every later row down by one position compared with
			// mSources.
			Placeholder ph = new Placeholder();
			ph.source = currentSource;
			ph.hasSectionHeader = true;
			ph.sectionText = "Selected";
			ph.distance = 0.00;
			newSources.add(ph);
		}
		
		// Dates are compared as java.sql.Date strings, so only the calendar day counts and not the
		// time.
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis()); //used for the date section headers
		for(int i = 0; i < mSources.size(); i++){
			Placeholder ph = new Placeholder();
			ph.source = mSources.get(i);
			
			//distance
			double lat = mSources.get(i).getLatitude();
			double lng = mSources.get(i).getLongitude();
			
			// In nearby mode distances are measured from the selected source instead of from the
			// user.
			if(isNearby){
				ph.distance = getDistanceBetween(lat, lng, currentSource.getLatitude(), currentSource.getLongitude());
			}
			else{
				if(app.myCurrentGeoPoint != null) ph.distance = (mSources.get(i).getDistance(app.myCurrentGeoPoint.getLatitudeE6() / 1E6, app.myCurrentGeoPoint.getLongitudeE6() / 1E6));
			}
			
			//date
			java.sql.Date d = new java.sql.Date(ph.source.getStartDate());
			
			if(!isNearby){ //section headers will be different if we have Nearby
				if(mType.equals("Distance")){
					// With no location every distance is 0.0, so only the first row gets a header,
					// "Less than 25 miles".
					if(ph.distance <= 25.0 && !lessThan25added){ //checks if it is less than 25 and we haven't added a section yet
						ph.hasSectionHeader = true;
						lessThan25added = true;
						ph.sectionText = "Less than 25 miles";
					}
					else if(ph.distance <= 50.0 && ph.distance > 25.0 && !lessThan50added){
						ph.hasSectionHeader = true;
						lessThan50added = true;
						ph.sectionText = "Less than 50 miles";
					}
					else if(ph.distance <= 100.0 && ph.distance > 50.0 && !lessThan100added){
						ph.hasSectionHeader = true;
						lessThan100added = true;
						ph.sectionText = "Less than 100 miles";
					}
					else if(ph.distance <= 250.0 && ph.distance > 100.0 && !lessThan250added){
						ph.hasSectionHeader = true;
						lessThan250added = true;
						ph.sectionText = "Less than 250 miles";
					}
					else if(ph.distance <= 500.0 && ph.distance > 250 && !lessThan500added){
						ph.hasSectionHeader = true;
						lessThan500added = true;
						ph.sectionText = "Less than 500 miles";
					}
					else if(ph.distance > 500.0 && !moreThan500added){
						ph.hasSectionHeader = true;
						moreThan500added = true;
						ph.sectionText = "More than 500 miles";
					}
					else{
						ph.hasSectionHeader = false;
					}
				}
				else if(mType.equals("Date")){
					//compare calendar days, not exact times
					if(d.toString().equals(currentDate.toString()) && !todayAdded){
						// Each date header appears at most once.
						ph.hasSectionHeader = true;
						ph.sectionText = "Today";
						todayAdded = true;
					}
					else if(!upcomingAdded){
						// "Upcoming" goes on the first row that does not take "Today".
						ph.hasSectionHeader = true;
						ph.sectionText = "Upcoming";
						upcomingAdded = true;
					}
				}
			}
			else if(!nearbyAdded){
				// Only the first row after the selected source is labeled "Nearby".
				ph.hasSectionHeader = true;
				ph.sectionText = "Nearby";
				nearbyAdded = true;
			}
			else{
				ph.hasSectionHeader = false;
			}
			
			newSources.add(ph);
		}
		return newSources;
	}
	
	/**
	 * Each entry in mSources is cast to Favorite, so this method expects a list made only of
	 * favorites. Only the first entry with a matching id is removed for each favorite passed in.
	 */
	public void updateRemovedFavorites(ArrayList<Favorite> favorites){
		for(int i = 0; i < favorites.size(); i++){
			Favorite f = favorites.get(i);
			
			int removeIdx = -1;
			for(int j = 0; j < mSources.size(); j++){
				if(f.getFavoriteId() == ((Favorite) mSources.get(j)).getFavoriteId()){
					removeIdx = j;
					break;
				}
			}
			
			if(removeIdx >= 0) removeFavoriteFromDisplay(removeIdx);
		}
	}
	
	private void removeFavoriteFromDisplay(int position){
		ArrayAdapter<Placeholder> adapter = (ArrayAdapter<Placeholder>)(getListView().getAdapter());
		Placeholder ph = adapter.getItem(position);
		// When the removed row carries a band header and the next row has none, the header moves
		// down so the band keeps its label.
		if(ph.hasSectionHeader && (position + 1 < adapter.getCount())){
			Placeholder nextPh = adapter.getItem(position + 1);
			if(!nextPh.hasSectionHeader){
				nextPh.hasSectionHeader = true;
				nextPh.sectionText = ph.sectionText;
			}
		}
		// The favorite is toggled before it is removed, so the source is no longer marked when it
		// is dropped.
		mSources.get(position).toggleFavorite();
		mSources.remove(position);
		// The same position indexes both mSources and the adapter here.
		adapter.remove(adapter.getItem(position));
		adapter.notifyDataSetChanged();
	}
	
	public class RadioButtonOnCheckChangedListener implements CompoundButton.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				// Unchecking a button also triggers this listener, so switching the sort rebuilds
				// the adapter twice, and only the checked button changes mType.
				mType = buttonView.getTag().toString();
			}
			setMyListAdapter();
		}
	}
}
