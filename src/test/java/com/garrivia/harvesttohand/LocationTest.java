/*
 * Checks how the app settles on its current position: it takes the newest last known location,
 * asks for updates when that reading is stale, and follows later readings into
 * app.myCurrentGeoPoint, which distances and the map centre use. Readings are fed through the
 * shadow location manager, app.updateLocation is called directly, and settle delivers the queued
 * callbacks.
 */
package com.garrivia.harvesttohand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationTest extends AppHarness {

	ShadowLocationManager locations() {
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * The start-up lookup may still be waiting for a fix (none was known when the app started):
	 * the device finds this one. It also becomes every provider's last known fix.
	 */
	void deviceFinds(Location fix) {
		locations().simulateLocation(fix);
		settle();
	}

	@Test
	public void takesTheLastBestLocationThenFollowsALaterFixForDistancesAndTheMap() throws Exception {
		// An hour-old fix: the app takes it, and asks for a fresh one.
		Location old = location(41.5868, -93.6250, System.currentTimeMillis() - 3600000, 10);
		// One hour is 3,600,000 ms.
		deviceFinds(old);
		app.updateLocation();
		settle();
		// Degrees become microdegrees: 41.5868 gives 41586800.
		assertEquals(new GeoPoint(41586800, -93625000), app.myCurrentGeoPoint);

		// This later reading replaces the hour-old one, which shows that updates were requested.
		locations().simulateLocation(location(AMES_LAT, AMES_LNG, System.currentTimeMillis(), 5));
		settle();
		assertEquals(new GeoPoint(42030800, -93631900), app.myCurrentGeoPoint);

		// Launched after the reading, so the Events map opens on it and distances are measured
		// from it.
		launch();
		selectTab("Events");
		assertEquals(new GeoPoint(42030800, -93631900), MapInstance.mapView.getMapCenter());
		assertEquals("[Less than 25 miles: Spring Seedling Swap, Pumpkin Patch Weekend, Story County Harvest Festival]",
				rows(topMapList().slf).toString());
	}

	@Test
	public void aFreshAccurateFixAsksForNoUpdate() throws Exception {
		deviceFinds(location(AMES_LAT, AMES_LNG, System.currentTimeMillis(), 10));
		app.updateLocation();
		settle();
		// Ignored: the first reading was recent, so no updates were requested.
		locations().simulateLocation(location(41.5868, -93.6250, System.currentTimeMillis(), 5));
		settle();
		assertEquals(new GeoPoint(42030800, -93631900), app.myCurrentGeoPoint);
	}

	@Test
	public void withNoFixAnywhereTheLocationStaysUnknownUntilOneArrives() throws Exception {
		deviceFinds(location(AMES_LAT, AMES_LNG, System.currentTimeMillis(), 10));
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
			// Clears every provider, so updateLocation finds nothing to take.
			locations().setLastKnownLocation(provider, null);
		}
		app.myCurrentGeoPoint = null;
		app.updateLocation();
		settle();
		// The point stays null rather than falling back to an earlier value.
		assertNull(app.myCurrentGeoPoint);
		locations().simulateLocation(location(41.5868, -93.6250, System.currentTimeMillis(), 5));
		settle();
		assertEquals(new GeoPoint(41586800, -93625000), app.myCurrentGeoPoint);
	}
}
