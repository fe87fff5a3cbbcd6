/*
 * Holds one favorited place or event as a BaseSource. The two short constructors fill only the
 * name, type, event fields, dates and coordinates (plus city and state in the second), leave the
 * other detail strings empty and mark the object as not fully loaded; the long constructor fills
 * everything. Detail getters call loadMissingData while that flag is false, but loadMissingData
 * only sets the flag, so a short-built favorite keeps returning empty details. getDistance caches
 * its result in miles, keyed by the last location passed in. toggleFavorite can only remove the
 * favorite through H2HDataProvider.
 */
package com.garrivia.harvesttohand;

import android.location.Location;

import com.garrivia.harvesttohand.data.H2HDataProvider;

public class Favorite implements BaseSource {
	/**
	 * 0 means no stored favorite id, and toggleFavorite then removes nothing.
	 */
	private long mFavoriteId = 0;
	private String mName = new String();
	private String mSourceType = new String();
	
	// Not loaded at start
	private String mDescription = new String();
	private String mAddress1 = new String();
	private String mAddress2 = new String();
	private String mCity = new String();
	private String mState = new String();
	private String mZip = new String();
	private String mUrl = new String();

    private double mLatitude = 0.0;
    private double mLongitude = 0.0;
	
    // Not loaded at start
	private String mContactName = new String();
	private String mContactPhone = new String();
	private String mContactEmail = new String();
	
    // Not loaded at start
	private String mDataSource = new String();
	
	private String mEventName = new String();
	
	private long mStartDate = 0;
	private long mEndDate = 0;
	
	/**
	 * Set false by the two short constructors and true by the full one; the detail getters check
	 * it.
	 */
	private boolean mAllDataLoaded = false;
	/**
	 * Cached distance in miles, valid for the position in the two fields below; 0.0/0.0 there
	 * means nothing has been computed yet.
	 */
	private double mDistance = 0.0;
	private double mLastKnownLat;
	private double mLastKnownLng;

	public Favorite(long favoriteId, String sourceType, String name, String eventName, long startDate, long endDate,
			double latitude, double longitude){
		mFavoriteId = favoriteId;
		mSourceType = sourceType;
		mName = name;
		mEventName = eventName;
		mStartDate = startDate;
		mEndDate = endDate;

		mLatitude = latitude;
		mLongitude = longitude;

		mAllDataLoaded = false;
	}
	
	/**
	 * Like the first constructor, but also keeps city and state.
	 */
	public Favorite(long favoriteId, String sourceType, String name, String city, String state, String eventName, long startDate, long endDate,
			double latitude, double longitude){
		mFavoriteId = favoriteId;
		mSourceType = sourceType;
		mName = name;
		mCity = city;
		mState = state;
		mEventName = eventName;
		mStartDate = startDate;
		mEndDate = endDate;

		mLatitude = latitude;
		mLongitude = longitude;

		mAllDataLoaded = false;
	}

	public Favorite(long favoriteId, String sourceType, String name, String description, String address1, String address2,
			String city, String state, String zip, String url, double latitude, double longitude, String contactName, 
			String contactEmail, String contactPhone, String dataSource, String eventName, long startDate, long endDate){

		mFavoriteId = favoriteId;
		mSourceType = sourceType;
		mName = name;
		mDescription = description;		
		mAddress1 = address1;
		mAddress2 = address2;
		mCity = city;
		mState = state;
		mZip = zip;
		mUrl = url;

		mLatitude = latitude;
		mLongitude = longitude;

		mContactName = contactName;
		mContactPhone = contactPhone;
		mContactEmail = contactEmail;

		mDataSource = dataSource;
		
		mEventName = eventName;
		mStartDate = startDate;
		mEndDate = endDate;
		
		mAllDataLoaded = true;
	}

	/**
	 * Only sets the flag. The fields keep their constructor values, which for short-built
	 * favorites are empty strings.
	 */
	private void loadMissingData(){
		mAllDataLoaded = true;
	}
	
	/**
	 * Always true, since every instance stands for a stored favorite.
	 */
	public boolean isFavorite(){
		return true;
	}
	
	/**
	 * Only removes, never adds. With an id of 0 the call does nothing.
	 */
	public void toggleFavorite(){
		H2HDataProvider provider = H2HDataProvider.getInstance(H2HApplication.getInstance().getApplicationContext());
		
		if (mFavoriteId != 0) {
			provider.removeFavorite(mFavoriteId);
		}
	
	}
	
	public long getId(){
		return mFavoriteId;
	}

	public String getName(){
		return mName;
	}

	public String getDisplayName() {
		// Source type "E" shows the event name; any other type shows the place name.
		return mSourceType.equals("E") ? mEventName : mName;
	}

	public String getSourceType(){
		return mSourceType;
	}

	@Override
	public String getDescription() {
		if(!mAllDataLoaded){
			loadMissingData();
		}
		return mDescription;
	}

	@Override
	public String getAddress1() {
		if(!mAllDataLoaded){
			loadMissingData();
		}
		return mAddress1;
	}

	@Override
	public String getAddress2() {
		if(!mAllDataLoaded){
			loadMissingData();
		}
		return mAddress2;
	}

	@Override
	public String getCity() {
		if(!mAllDataLoaded){
			loadMissingData();
		}
		return mCity;
	}

	@Override
	public String getState() {
		if(!mAllDataLoaded){
			loadMissingData();
		}
		return mState;
	}

	@Override
	public String getZip() {
		if(!mAllDataLoaded){
			loadMissingData();
		}
		return mZip;
	}

	@Override
	public String getUrl() {
		if(!mAllDataLoaded){
			loadMissingData();
		}
		return mUrl;
	}

	@Override
	public double getLatitude() {
		return mLatitude;
	}

	@Override
	public double getLongitude() {
		return mLongitude;
	}

	@Override
	public String getContactName() {
		if(!mAllDataLoaded){
			loadMissingData();
		}
		return mContactName;
	}

	@Override
	public String getContactPhone() {
		if(!mAllDataLoaded){
			loadMissingData();
		}
		return mContactPhone;
	}

	@Override
	public String getContactEmail() {
		if(!mAllDataLoaded){
			loadMissingData();
		}
		return mContactEmail;
	}

	@Override
	public String getDataSource() {
		if(!mAllDataLoaded){
			loadMissingData();
		}
		return mDataSource;
	}

	@Override
	public String getEventName() {
		return mEventName;
	}

	@Override
	public long getStartDate() {
		return mStartDate;
	}

	@Override
	public long getEndDate() {
		return mEndDate;
	}
	
	public long getFavoriteId(){
		return mFavoriteId;
	}

	/**
	 * The new position is used only if neither coordinate is exactly 0.0; otherwise the cached
	 * value is returned, which is 0.0 before the first computation.
	 */
	public double getDistance(double lastKnownLatitude, double lastKnownLongitude) {
		if(lastKnownLatitude != 0.0 && lastKnownLongitude != 0.0)
			if(((mLastKnownLat == 0.0 && mLastKnownLng == 0.0) || (mLastKnownLat != lastKnownLatitude || mLastKnownLng != lastKnownLongitude))){
				mLastKnownLat = lastKnownLatitude;
				mLastKnownLng = lastKnownLongitude;
				Location l1 = new Location("");
				Location l2 = new Location("");
				l2.setLatitude(mLatitude);
				l2.setLongitude(mLongitude);
				l1.setLatitude(lastKnownLatitude);
				l1.setLongitude(lastKnownLongitude);
				// distanceTo gives meters. For example, 1609.344 m × 0.00062137119 ≈ 1.0 mile.
				mDistance = l1.distanceTo(l2)*.00062137119;// Convert meters to miles
			}
		return mDistance;
	}
}
