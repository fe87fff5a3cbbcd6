package com.garrivia.harvesttohand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;

import org.junit.Test;

public class LocationTest extends AppHarness {

	LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void takesTheLastBestLocationThenFollowsALaterFixForDistancesAndTheMap() throws Exception {
		// An hour-old fix: the app takes it, and asks for a fresh one.
		setLastKnownLocation(41.5868, -93.6250, System.currentTimeMillis() - 3600000, 10);
		app.updateLocation();
		settle();
		assertEquals(new GeoPoint(41586800, -93625000), app.myCurrentGeoPoint);

		shadowOf(locationManager()).simulateLocation(location(AMES_LAT, AMES_LNG, System.currentTimeMillis(), 5));
		settle();
		assertEquals(new GeoPoint(42030800, -93631900), app.myCurrentGeoPoint);

		launch();
		selectTab("Events");
		assertEquals(new GeoPoint(42030800, -93631900), MapInstance.mapView.getMapCenter());
		assertEquals("[Less than 25 miles: Spring Seedling Swap, Pumpkin Patch Weekend, Story County Harvest Festival]",
				rows(topMapList().slf).toString());
	}

	@Test
	public void aFreshAccurateFixAsksForNoUpdate() throws Exception {
		setLastKnownLocation(AMES_LAT, AMES_LNG, System.currentTimeMillis(), 10);
		app.updateLocation();
		settle();
		shadowOf(locationManager()).simulateLocation(location(41.5868, -93.6250, System.currentTimeMillis(), 5));
		settle();
		assertEquals(new GeoPoint(42030800, -93631900), app.myCurrentGeoPoint);
	}

	@Test
	public void withNoFixAnywhereTheLocationStaysUnknownUntilOneArrives() throws Exception {
		app.myCurrentGeoPoint = null;
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		app.updateLocation();
		settle();
		assertNull(app.myCurrentGeoPoint);
		shadowOf(locationManager()).simulateLocation(location(AMES_LAT, AMES_LNG, System.currentTimeMillis(), 5));
		settle();
		assertEquals(new GeoPoint(42030800, -93631900), app.myCurrentGeoPoint);
	}
}
