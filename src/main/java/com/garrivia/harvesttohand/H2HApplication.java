/*
 * Keeps process-wide state for the app: one instance reachable through getInstance, shared lists
 * and fields read by fragments, and the user's current location. onCreate sets up the singleton,
 * the thread policy, the saved Twitter screen name and the system services. It then builds a
 * LegacyLastLocationFinder, attaches the one-shot listener and starts updateLocation. The
 * background task and the listener both write lastFoundLocation and myCurrentGeoPoint, and
 * whichever runs last sets the value other classes read.
 */
package com.garrivia.harvesttohand;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.garrivia.harvesttohand.locationutils.ILastLocationFinder;
import com.garrivia.harvesttohand.locationutils.LegacyLastLocationFinder;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class H2HApplication extends Application {

	public static final String PREFS_NAME = "facebookUsername";
	/**
	 * Assigned in onCreate, so getInstance returns null for any caller that runs before the
	 * Application is created.
	 */
	static H2HApplication singleton;
	
	ActionBar myBar;

	String twitterStatus;
	Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	AsyncFacebookRunner mAsyncFacebookRunner = new AsyncFacebookRunner(mFacebook);
	Handler mHandler;
	Context mContext;
	ActivityManager activityManager;
	ArrayList<Fragment> myFragments = new ArrayList<Fragment>();
	ArrayList<Fragment> myEventFragments = new ArrayList<Fragment>();
	ArrayList<Fragment> myFavoriteFragments = new ArrayList<Fragment>();
	PartialBaseSource currentSource;
	String type;
	ViewGroup currentBalloon;

	LocationManager locationManager;
	GeoPoint myCurrentGeoPoint;

	protected Location lastFoundLocation;
	protected ILastLocationFinder lastLocationFinder;

	public static H2HApplication getInstance() {
		return singleton;
	}

	@Override
	public void onCreate() {
		// StrictMode exists from API 9, so older devices skip this step; permitAll lets disk and
		// network calls on the main thread run without a StrictMode penalty.
		if (Build.VERSION.SDK_INT > 8) 
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		super.onCreate();
		singleton = this;

		mContext = getApplicationContext();
		// Any exception while reading the preference leaves twitterStatus null, so null means no
		// saved screen name is known.
		try {
			twitterStatus = TwitterUtils.getScreenName(PreferenceManager.getDefaultSharedPreferences(this));
		} catch (Exception e) {
			twitterStatus = null;
		}

		mHandler = new Handler();
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mInfo);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		lastLocationFinder = new LegacyLastLocationFinder(this);
		// The listener is attached before the first lookup starts, so a later fix replaces
		// whatever the background lookup found.
		lastLocationFinder.setChangedLocationListener(oneShotLastLocationUpdateListener);
		updateLocation();
	}


	protected void updateLocation()
	{
		AsyncTask<Void, Void, Void> findLastLocationTask = 
			new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... arg0) 
			{
				// Runs off the main thread; the finder gets MAX_DISTANCE and a cutoff time of now
				// minus MAX_TIME.
				lastFoundLocation = lastLocationFinder.getLastBestLocation(PlacesConstants.MAX_DISTANCE, System.currentTimeMillis()-PlacesConstants.MAX_TIME);
				// A null result leaves myCurrentGeoPoint as it was, which is null if no fix has
				// arrived yet.
				if (lastFoundLocation != null) {
					// GeoPoint takes integer microdegrees, e.g. latitude 37.7749 becomes 37774900;
					// the int cast drops any fraction below a microdegree.
					myCurrentGeoPoint = new GeoPoint((int)(lastFoundLocation.getLatitude() * 1e6), (int)(lastFoundLocation.getLongitude() * 1e6));
				}
				return null;
			}

		};
		findLastLocationTask.execute();
	}

	/**
	 * Only onLocationChanged acts; status and provider callbacks are ignored.
	 */
	protected LocationListener oneShotLastLocationUpdateListener = new LocationListener() {

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}

		public void onLocationChanged(Location location) {
			lastFoundLocation = location;
			// Same microdegree conversion as the background lookup, applied to each fix the finder
			// reports.
			myCurrentGeoPoint = new GeoPoint((int)(lastFoundLocation.getLatitude() * 1e6), (int)(lastFoundLocation.getLongitude() * 1e6));
		}
	};

}
