package com.garrivia.harvesttohand;

import com.garrivia.harvesttohand.data.H2HDataProvider;

/**
 * A source record that may be only partly filled. The two list constructors leave mAllDataLoaded
 * false. Each detail getter (description, address, contact, URL, data source) then fetches the
 * full record from H2HDataProvider on first use. Id, type, name, event name, dates, coordinates
 * and favorite id never trigger that fetch.
 */
public class AgSource implements BaseSource {

	/**
	 * Unset text fields start as empty strings instead of null.
	 */
	private String mName = new String();
	private String mSourceType = new String();
	private String mDescription = new String();
	private String mAddress1 = new String();
	private String mAddress2 = new String();
	private String mCity = new String();
	private String mState = new String();
	private String mZip = new String();
	private String mUrl = new String();
	private double mLatitude = 0.0;
	private double mLongitude = 0.0;
	private long mSourceId = 0;
	private String mContactName = new String();
	private String mContactPhone = new String();
	private String mContactEmail = new String();
	private String mDataSource = new String();
	private String mEventName = new String();
	private long mStartDate = 0;
	private long mEndDate = 0;
	private long mFavoriteId = 0;
	
	private boolean mAllDataLoaded = false;
	
	/**
	 * Constructor to create an "event" object for list purposes.
	 * @param id
	 * @param type
	 * @param name
	 * @param event_name
	 * @param start_date
	 * @param end_date
	 * @param latitude
	 * @param longitude
	 * @param favoriteId
	 */
	public AgSource(long id, String type, String name, String event_name, 
			long start_date, long end_date, double latitude, double longitude, long favoriteId) {
		mSourceId = id;
		mSourceType = type;
		mName = name;
		mEventName = event_name;
		mStartDate = start_date;
		mEndDate = end_date;
		mLatitude = latitude;
		mLongitude = longitude;
		mFavoriteId = favoriteId;
		
		// Partial object: the first detail getter call will load the rest.
		mAllDataLoaded = false;
	}

	/**
	 * Constructor to create an event object for list purposes. (No contact details)
	 * @param id
	 * @param type
	 * @param name
	 * @param city
	 * @param state
	 * @param event_name
	 * @param start_date
	 * @param end_date
	 * @param latitude
	 * @param longitude
	 * @param favoriteId
	 */
	public AgSource(long id, String type, String name, String city, String state, String event_name, 
			long start_date, long end_date, double latitude, double longitude, long favoriteId) {
		mSourceId = id;
		mSourceType = type;
		mName = name;
		mCity = city;
		mState = state;
		mEventName = event_name;
		mStartDate = start_date;
		mEndDate = end_date;
		mLatitude = latitude;
		mLongitude = longitude;
		mFavoriteId = favoriteId;
		
		mAllDataLoaded = false;
	}
	
	/** Constructor to create a complete AgSource object.
	 * @param id  The source ID 
	 * @param type  The source type; "E" indicates the source is an event.
	 * @param name  The name the source will be referred to as 
	 * @param description  The long-form description of the source
	 * @param address1  The first line of the source's address
	 * @param address2  The second line of the source's address
	 * @param city  The city in which the source is located
	 * @param state  The state in which the source is located
	 * @param zip  The ZIP (or Zip +4) in which the source is located
	 * @param url  The home (or info) page to the source, if available
	 * @param latitude  The source's latitude
	 * @param longitude  The source's longitude
	 * @param contactName  The recommended contact's name for the source.
	 * @param contactEmail  The recommended contact's email address for the source
	 * @param contactPhone  The recommended contact's phone number for the source
	 * @param dataSource  The source's data source
	 * @param eventName  The event's name
	 * @param startDate  The start date of the event
	 * @param endDate  The end date of the event
	 * @param favoriteId  Favorites table id for this object if favorited (otherwise 0)
	 */
	public AgSource(long id, String type, String name, String description, String address1, String address2, 
			String city, String state, String zip, String url, double latitude, double longitude, 
			String contactName, String contactEmail, String contactPhone, String dataSource, String eventName, 
			long startDate, long endDate, long favoriteId) {

		mSourceId = id;
		mSourceType = type;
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
		mFavoriteId = favoriteId;
		// Every field is supplied, so no provider lookup is ever made for this object.
		mAllDataLoaded = true;

	}
	
	
	/**
	 * Fills the object with all possible data from the Data provider.
	 */
	private void loadMissingData(){
		// Uses the application context because this object holds no context of its own.
		H2HDataProvider dp = H2HDataProvider.getInstance(H2HApplication.getInstance().getApplicationContext());
		AgSource source = dp.getSource(mSourceId);
		
		// Every field is overwritten with the stored values, including those already set by the
		// constructor.
		mSourceType = source.getSourceType();
		mName = source.getName();
		mDescription = source.getDescription();
		mAddress1 = source.getAddress1();
		mAddress2 = source.getAddress2();
		mCity = source.getCity();
		mState = source.getState();
		mZip = source.getZip();
		mUrl = source.getUrl();
		mLatitude = source.getLatitude();
		mLongitude = source.getLongitude();
		mContactName = source.getContactName();
		mContactPhone = source.getContactPhone();
		mContactEmail = source.getContactEmail();
		mDataSource = source.getDataSource();
		mEventName = source.getEventName();
		mStartDate = source.getStartDate();
		mEndDate = source.getEndDate();
		mFavoriteId = source.getFavoriteId();
		// Set last, so the provider is queried at most once per object after a successful load.
		mAllDataLoaded = true;
	}
	
	@Override
	public boolean isFavorite() {
		// A favorites-table id above 0 means favorited; 0 means not.
		if (mFavoriteId > 0){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public void toggleFavorite() {
		H2HDataProvider dp = H2HDataProvider.getInstance(H2HApplication.getInstance().getApplicationContext());
		
		// markFavorite's return value becomes the favorite id. Unmarking resets the id to 0, which
		// keeps isFavorite in step.
		if (mFavoriteId == 0){
			mFavoriteId = dp.markFavorite(mSourceId);
		}else{
			dp.unmarkFavorite(mSourceId);
			mFavoriteId = 0;
		}
	}

	@Override
	public long getId() {
		return mSourceId;
	}

	@Override
	public String getName() {
		return this.mName;
	}

	@Override
	public String getDisplayName() {
		// Type "E" marks an event, which is shown by its event name instead of the source name.
		if (mSourceType.equals("E")){
			return mEventName;
		}else{
			return mName;
		}
	}

	@Override
	public String getSourceType() {
		return mSourceType;
	}

	@Override
	public String getDescription() {
		// Lazy load; the same check guards every detail getter below.
		if (!mAllDataLoaded){
			loadMissingData();
		}
		return mDescription;
	}

	@Override
	public String getAddress1() {
		if (!mAllDataLoaded){
			loadMissingData();
		}
		return mAddress1;
	}

	@Override
	public String getAddress2() {
		if (!mAllDataLoaded){
			loadMissingData();
		}
		return mAddress2;
	}

	@Override
	public String getCity() {
		if (!mAllDataLoaded){
			loadMissingData();
		}
		return mCity;
	}

	@Override
	public String getState() {
		if (!mAllDataLoaded){
			loadMissingData();
		}
		return mState;
	}

	@Override
	public String getZip() {
		if (!mAllDataLoaded){
			loadMissingData();
		}
		return mZip;
	}

	@Override
	public String getUrl() {
		if (!mAllDataLoaded){
			loadMissingData();
		}
		return mUrl;
	}

	/**
	 * Coordinates are set by every constructor, so they never trigger a load.
	 */
	@Override
	public double getLatitude() {
		return mLatitude;
	}

	@Override
	public double getLongitude() {
		return mLongitude;
	}

	public long getSourceId() {
		return mSourceId;
	}

	@Override
	public String getContactName() {
		if (!mAllDataLoaded){
			loadMissingData();
		}
		return mContactName;
	}

	@Override
	public String getContactPhone() {
		if (!mAllDataLoaded){
			loadMissingData();
		}
		return mContactPhone;
	}

	@Override
	public String getContactEmail() {
		if (!mAllDataLoaded){
			loadMissingData();
		}
		return mContactEmail;
	}

	@Override
	public String getDataSource() {
		if (!mAllDataLoaded){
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
	
	public long getFavoriteId() {
		return mFavoriteId;
	}

	@Override
	public double getDistance(double fromLatitude, double fromLongitude) {
		// Distance is not computed here; always zero
		return 0.0;
	}
	
	
}
