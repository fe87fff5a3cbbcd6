/*
 * Drives the map page of the Events map-list through touch events and the map controller. It
 * checks that pages change only through the flip menu, that pins appear only for sources on screen
 * and merge at low zoom with a hint, that the location button recentres or toasts, and that a
 * pin's balloon opens details and toggles the favorite. tap and balloon are also used by
 * DetailsTest: tap turns a GeoPoint into screen pixels through the map's projection, and balloon
 * finds the open balloon among the map's children.
 */
package com.garrivia.harvesttohand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class MapTest extends AppHarness {

	@Test
	public void flipSwitchesBetweenMapAndListPages() throws Exception {
		launch();
		selectTab("Events");
		MapListFragment events = topMapList();
		CustomViewPager pager = (CustomViewPager) events.getView().findViewById(R.id.pager);

		// A swipe pages nothing: it reaches the map, which pans.
		GeoPoint before = MapInstance.mapView.getMapCenter();
		// The finger goes down at x 650 and moves left 55 px ten times, 10 ms apart, ending at
		// 100: a fast swipe that would turn an ordinary pager.
		long now = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 650, 500, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 650 - i * 55, 500, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, 100, 500, 0));
		settle();
		// Page 0 remains; the map took the drag instead, and a leftward drag brings ground further
		// east into view, so the centre's longitude grows.
		assertEquals(0, pager.getCurrentItem());
		assertTrue(MapInstance.mapView.getMapCenter().getLongitudeE6() > before.getLongitudeE6());
		// On the map page the flip item offers the list; once flipped, its title reads Map.
		assertEquals("List", optionsMenu().findItem(R.id.flip).getTitle());
		assertTrue(optionsMenu().findItem(R.id.flip).isVisible());

		clickMenu(R.id.flip);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Map", optionsMenu().findItem(R.id.flip).getTitle());

		clickMenu(R.id.flip);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void pinsOnlyForSourcesOnScreenAndFewerWithZoomInHintAtZoomSevenOrLess() throws Exception {
		launch();
		selectTab("Events");
		// The festival, 9 miles east, is off screen at zoom 12.
		assertEquals(Arrays.asList("Spring Seedling Swap", "Pumpkin Patch Weekend"), pins());
		assertFalse(texts(MapInstance.mapView).contains("Zoom in for more..."));

		// 40 miles north: no event is on screen.
		MapInstance.mapView.getController().setCenter(new GeoPoint(42600000, -93631900));
		settle();
		// 42.6 minus 42.0308 is 0.569 degrees of latitude, about 39 miles.
		assertEquals(0, pins().size());

		MapInstance.mapView.getController().setCenter(new GeoPoint(42030800, -93631900));
		MapInstance.mapView.getController().setZoom(7);
		settle();
		// All within 50 miles of the first pin at zoom 7, so one pin stands for the three.
		assertEquals(1, pins().size());
		assertTrue(texts(MapInstance.mapView).contains("Zoom in for more..."));

		// Back at zoom 12 there are two pins again and no hint, so merging follows the zoom level
		// alone.
		MapInstance.mapView.getController().setZoom(12);
		settle();
		assertEquals(2, pins().size());
		assertFalse(texts(MapInstance.mapView).contains("Zoom in for more..."));

		// A move cancels the running pin task; the newer task stays the one a pause cancels.
		MapFragment map = topMapList().mf;
		// Each centre change starts a new pin task; first keeps the task from this move.
		MapInstance.mapView.getController().setCenter(new GeoPoint(42100000, -93631900));
		MapFragment.NewAddPinsTask first = map.myAddPinTask;
		MapInstance.mapView.getController().setCenter(new GeoPoint(42030800, -93631900));
		// Runs the main looper one task at a time, with short sleeps so background work can
		// advance, until the first task is finished, cancelled or not.
		while (first.getStatus() != AsyncTask.Status.FINISHED) {
			org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
			sleep(5);
		}
		// myAddPinTask still holds the newer task; the older one ending did not clear it.
		assertNotNull(map.myAddPinTask);
		settle();
		assertEquals(2, pins().size());
	}

	@Test
	public void currentLocationButtonCentresOnTheLocationOrSaysItIsUnknown() throws Exception {
		launch();
		selectTab("Events");
		// Moves away so that a recentre can be seen.
		MapInstance.mapView.getController().setCenter(new GeoPoint(41600000, -93600000));
		settle();
		locationButton().performClick();
		settle();
		// The button centres on app.myCurrentGeoPoint, 42.0308, -93.6319.
		assertEquals(new GeoPoint(42030800, -93631900), MapInstance.mapView.getMapCenter());

		app.myCurrentGeoPoint = null;
		setLastKnownLocation(AMES_LAT, AMES_LNG, 0, 10);
		// With the current point cleared and the GPS provider's last location removed, a press
		// finds no position and shows a toast.
		shadowOf().setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, null);
		locationButton().performClick();
		assertEquals("Current location could not be found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapOnPinOpensBalloonThatOpensDetailsAndTapElsewhereClosesIt() throws Exception {
		launch();
		selectTab("Events");
		tap(new GeoPoint(41951000, -93666000));
		View balloon = balloon();
		assertNotNull(balloon);
		assertEquals(View.VISIBLE, balloon.getVisibility());
		// The balloon shows the title and both dates joined by a dash with no spaces, unlike the
		// details screen.
		assertTrue(texts(balloon).containsAll(Arrays.asList("Pumpkin Patch Weekend", "10/02/2027-10/03/2027")));

		// A tap on empty map closes it.
		tap(new GeoPoint(42100000, -93800000));
		// The same view object is hidden, not removed.
		assertEquals(View.GONE, balloon.getVisibility());

		tap(new GeoPoint(41951000, -93666000));
		// A click on the balloon's body opens the details as the first entry of
		// app.myEventFragments.
		balloon.performClick();
		settle();
		assertEquals(1, app.myEventFragments.size());
		assertTrue(app.myEventFragments.get(0) instanceof DetailFragment);
		assertTrue(texts(app.myEventFragments.get(0).getView()).contains("Pumpkin Patch Weekend"));
	}

	@Test
	public void balloonStarMarksAndUnmarksTheFavorite() throws Exception {
		launch();
		selectTab("Events");
		tap(new GeoPoint(41951000, -93666000));
		// The star is the balloon's image view; 303 is the source under this pin.
		ImageView star = (ImageView) balloon().findViewById(R.id.balloon_item_image);
		star.performClick();
		assertEquals(1, com.garrivia.harvesttohand.data.H2HDataProvider.getInstance(app).getMyFavorites().size());
		assertTrue(com.garrivia.harvesttohand.data.H2HDataProvider.getInstance(app).getPartialSource(303).isFavorite());
		star.performClick();
		assertEquals(0, com.garrivia.harvesttohand.data.H2HDataProvider.getInstance(app).getMyFavorites().size());
		assertFalse(com.garrivia.harvesttohand.data.H2HDataProvider.getInstance(app).getPartialSource(303).isFavorite());
	}

	static View locationButton() {
		// First child of the map's first child, so this depends on the order in which the map's
		// views are added.
		return ((ViewGroup) MapInstance.mapView.getChildAt(0)).getChildAt(0);
	}

	org.robolectric.shadows.ShadowLocationManager shadowOf() {
		return org.robolectric.Shadows.shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE));
	}

	/** A finger's tap on the map at a point. */
	static void tap(GeoPoint point) {
		Point p = MapInstance.mapView.getProjection().toPixels(point, null);
		long now = SystemClock.uptimeMillis();
		// Down and up at the same pixel 50 ms apart with no move between them, so the map reads a
		// tap, not a drag.
		MapInstance.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		MapInstance.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		settle();
	}

	/** The balloon the map shows, if any. */
	static View balloon() {
		for (int i = 0; i < MapInstance.mapView.getChildCount(); i++) {
			// Returns null when no balloon view has been added.
			if (MapInstance.mapView.getChildAt(i) instanceof BalloonOverlayView) {
				return MapInstance.mapView.getChildAt(i);
			}
		}
		return null;
	}
}
