/*
 * Holds a light record of one source: its id, type, name, coordinates, event name and dates, and
 * favorite id. toggleFavorite writes changes through the shared H2HDataProvider and keeps
 * mFavoriteId in step with them. getDisplayName shows the event name for type "E" sources.
 * getDistance caches the last query point and its result, so repeated calls with the same point
 * skip the distance calculation.
 */
package com.garrivia.harvesttohand;

import android.location.Location;

import com.garrivia.harvesttohand.data.H2HDataProvider;

public class PartialAgSource implements PartialBaseSource {
    private String mName = new String();
    private String mSourceType = new String();
    private double mLatitude = 0;
    private double mLongitude = 0;
    private long mSourceId = 0;
    private String mEventName = new String();
    private long mStartDate = 0;
    private long mEndDate = 0;
    private long mFavoriteId = 0;
    private double mDistance = 0;
    
    /**
     * The last point passed to getDistance; both start at 0, and mDistance holds the result
     * computed for them.
     */
    private double mLastKnownLat;
    private double mLastKnownLng;
    
    public PartialAgSource(long sourceId, String sourceType, String name, 
            double latitude, double longitude, 
            String eventName,long startDate, long endDate, long favoriteId) {
        mSourceId = sourceId;
        mSourceType = sourceType;
        mName = name;
        mLatitude = latitude;
        mLongitude = longitude;
        mEventName = eventName;
        mStartDate = startDate;
        mEndDate = endDate;
        mFavoriteId = favoriteId;
    }
    
    /**
     * Takes the same values as the first constructor but with the event fields before the
     * coordinates.
     */
    public PartialAgSource(long sourceId, String sourceType, String name,
            String eventName, long startDate, long endDate, 
            double latitude, double longitude, long favoriteId) {
        mSourceId = sourceId;
        mSourceType = sourceType;
        mName = name;
        mEventName = eventName;
        mStartDate = startDate;
        mEndDate = endDate;
        mLatitude = latitude;
        mLongitude = longitude;
        mFavoriteId = favoriteId;
    }
    
    @Override
    public boolean isFavorite() {
        // A favorite id above zero marks a favorite, so both zero and negative ids count as not a
        // favorite.
        return mFavoriteId > 0;
    }

    @Override
    public void toggleFavorite() {
        H2HDataProvider dp = 
            H2HDataProvider.getInstance(H2HApplication.getInstance().getApplicationContext());
        // A zero id adds the favorite and stores the id that markFavorite returns. Any other value
        // removes the favorite and resets the id to zero.
        if (mFavoriteId == 0) {
            mFavoriteId = dp.markFavorite(mSourceId);
        } else {
            dp.unmarkFavorite(mSourceId);
            mFavoriteId = 0;
        }
    }

    @Override
    public long getId() { return mSourceId; }

    public String getName() { return mName; }
    
    public String getDisplayName() { 
    	// mSourceType must not be null here, since equals is called on it.
    	if ( mSourceType.equals("E") ) {
    		return mEventName;
    	} else {
    		return mName; 
    	}
    }

    @Override
    public String getSourceType() { return mSourceType; }

    @Override
    public double getLatitude() { return mLatitude; }

    @Override
    public double getLongitude() { return mLongitude; }

    public long getSourceId() { return mSourceId; }
  
    public String getEventName() { return mEventName; }
    
    @Override
    public long getStartDate() { return mStartDate; }
    
    @Override
    public long getEndDate() { return mEndDate; }
    
    public long getFavoriteId() { return mFavoriteId; }
    
    /**
     * Gets the distance between this source and the given latitude and longitude.
     * Also updates the stored distance value before returning it.
     * 
     * @param lat The latitude
     * @param lng The longitude
     * @return The distance in miles
     */
    public double getDistance(double lat, double lng) {
        // The distance is recomputed only when neither query coordinate is zero and the point
        // differs from the cached one. Otherwise the stored mDistance is returned, which is 0
        // until the first computation.
        if (lat != 0 && lng != 0 && (
                ((mLastKnownLat == 0 && mLastKnownLng == 0) ||
                 (mLastKnownLat != lat || mLastKnownLng != lng)))) {
            mLastKnownLat = lat;
            mLastKnownLng = lng;
            Location l1 = new Location("");
            Location l2 = new Location("");
            l2.setLatitude(mLatitude);
            l2.setLongitude(mLongitude);
            l1.setLatitude(lat);
            l1.setLongitude(lng);
            // distanceTo gives meters, and the factor turns them into miles; for example, 1609.344
            // m × 0.00062137119 ≈ 1.0 mile.
            mDistance = l1.distanceTo(l2) * 0.00062137119;
        }
        return mDistance;
    }
}
