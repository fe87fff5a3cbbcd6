/*
 * getLastBestLocation scans every provider's cached fix and returns one at once; only when a
 * changed-location listener is set and that fix fails the age or accuracy test does it start a
 * one-shot request. singleUpdateListener gets that update on the main looper, unregisters itself
 * and forwards the fix, and cancel drops a request that is still waiting.
 */
package com.garrivia.harvesttohand.locationutils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Finds the best last known location over all providers. When that fix is too old or too coarse,
 * one fresh update is asked for through requestLocationUpdates and handed to the changed-location
 * listener; the request removes itself after the first fix.
 */
public class LegacyLastLocationFinder implements ILastLocationFinder {

	protected LocationManager locationManager;
	protected Context context;
	protected LocationListener locationListener;

	public LegacyLastLocationFinder(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Returns the most accurate fix newer than minTime, else the newest fix, or null when no
	 * provider knows one. minDistance is the accuracy in meters that needs no fresh update.
	 */
	public Location getLastBestLocation(int minDistance, long minTime) {
		Location bestResult = null;
		Location newestResult = null;
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location == null) {
				continue;
			}
			// Example with minTime 1000: fixes (time 2000, accuracy 50 m) and (time 3000, accuracy
			// 20 m) give the second as best; a fix at time 500 is never best but can still be the
			// newest.
			if (location.getTime() > minTime && (bestResult == null || location.getAccuracy() < bestResult.getAccuracy())) {
				bestResult = location;
			}
			if (newestResult == null || location.getTime() > newestResult.getTime()) {
				newestResult = location;
			}
		}
		// No fix is newer than minTime, so the newest old one is returned rather than null.
		if (bestResult == null) {
			bestResult = newestResult;
		}

		// Also true when bestResult is that stale fallback, so an old answer always asks for a
		// refresh; without a listener nothing is requested.
		if (locationListener != null && (bestResult == null || bestResult.getTime() < minTime || bestResult.getAccuracy() > minDistance)) {
			requestSingleUpdate();
		}
		return bestResult;
	}

	/** Asks for one update on the main looper, since the lookup itself runs off it. */
	protected void requestSingleUpdate() {
		String provider = locationManager.getBestProvider(new Criteria(), true);
		if (provider != null) {
			// Zero minimum time and distance take the very first fix; the request stays registered
			// until singleUpdateListener removes it or cancel is called.
			locationManager.requestLocationUpdates(provider, 0, 0, singleUpdateListener, context.getMainLooper());
		}
	}

	protected LocationListener singleUpdateListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			locationManager.removeUpdates(singleUpdateListener);
			if (locationListener != null) {
				locationListener.onLocationChanged(location);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public void setChangedLocationListener(LocationListener l) {
		locationListener = l;
	}

	public void cancel() {
		locationManager.removeUpdates(singleUpdateListener);
	}
}
