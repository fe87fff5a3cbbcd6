/*
 * Drives the app to the details screen of a farm or an event and checks what the screen shows and
 * offers. openFarmDetails picks the Farms type, flips its map-list to the list page, taps the
 * first row and returns the newest entry of app.myFragments, so every farm test starts from the
 * same screen. From there the tests check the field texts and menu items, the intents that route
 * and email start, the event details reached from a map balloon, and the Nearby list with its
 * selected marker and map centre. settle() runs between steps so queued work finishes before
 * anything is read.
 */
package com.garrivia.harvesttohand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;

public class DetailsTest extends AppHarness {

	/** Explore, Farms, the list page, and a tap on its first row (Ioway Creek Berry Farm). */
	DetailFragment openFarmDetails() throws Exception {
		pickType("Farms");
		clickMenu(R.id.flip);
		ListView list = topMapList().slf.getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		// The details screen is taken to be the last fragment the app recorded, so the row tap
		// must have added it to app.myFragments by the time settle returns.
		return (DetailFragment) app.myFragments.get(app.myFragments.size() - 1);
	}

	@Test
	public void detailsShowEveryFieldOfTheSourceAndHideEmptyOnes() throws Exception {
		View view = openFarmDetails().getView();
		assertEquals(Arrays.asList("Details", "Ioway Creek Berry Farm", "Strawberries in June, raspberries in late summer.",
				"Location", "3390 Berry Patch Rd", "Gate 2", "Ames, IA 50014", "Contact", "http://iowaycreekberries.example.com/",
				"Sam Okafor", "iowaycreekberries@example.com", "515-555-0104", "Provided by H2H sample data"), texts(view));
		// Must be GONE, not just empty: the expected text list above has no blank entry, so a
		// field without data leaves no visible view.
		assertEquals(View.GONE, view.findViewById(R.id.detailText2).getVisibility());
		// One URL span on the contact view means the web address was turned into a link.
		assertEquals(1, ((TextView) view.findViewById(R.id.contactURL)).getUrls().length);

		// On the details screen only flip is hidden; route, email and nearby all act on the shown
		// source.
		RoboMenu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.route).isVisible());
		assertTrue(menu.findItem(R.id.email).isVisible());
		assertTrue(menu.findItem(R.id.nearby).isVisible());
		assertFalse(menu.findItem(R.id.flip).isVisible());
	}

	@Test
	public void routeStartsMapsWithSourceAndDestinationAndEmailOpensAChooser() throws Exception {
		openFarmDetails();
		clickMenu(R.id.route);
		Intent route = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		// saddr is the device position, the 42.0308, -93.6319 that the location tests use, and
		// daddr is the farm; the Nearby test's final check of latitude 42048000 in microdegrees is
		// this same 42.048.
		assertEquals("http://maps.google.com/maps?&saddr=42.0308,-93.6319&daddr=42.048,-93.691", route.getDataString());

		clickMenu(R.id.email);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real email intent in EXTRA_INTENT, so subject and body are read
		// from the inner intent and not from the chooser.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Harvest to Hand", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = email.getStringExtra(Intent.EXTRA_TEXT);
		// Name and address lines are joined by single newlines, and the description comes last,
		// after one blank line.
		assertTrue(body, body.contains("Ioway Creek Berry Farm\n3390 Berry Patch Rd\nGate 2\nAmes, IA 50014"));
		assertTrue(body, body.endsWith("\n\nStrawberries in June, raspberries in late summer."));
	}

	@Test
	public void eventDetailsShowTheDatesAndTheVenue() throws Exception {
		launch();
		selectTab("Events");
		// 41951000 and -93666000 are microdegrees, 41.951 and -93.666, where the two-day event's
		// pin sits; the tap opens its balloon and a click on the balloon opens the details.
		MapTest.tap(new com.google.android.maps.GeoPoint(41951000, -93666000));
		MapTest.balloon().performClick();
		settle();
		View view = app.myEventFragments.get(0).getView();
		assertEquals(Arrays.asList("Details", "Pumpkin Patch Weekend", "10/02/2027 - 10/03/2027",
				"Pick your own pumpkins, hayrides and cider.", "Location", "Kelley Ridge Apples", "1180 Ridge Rd", "Kelley, IA 50134"),
				texts(view).subList(0, 8));

		// An event on one day shows its one date.
		activity.onBackPressed();
		settle();
		// Back closes the event details; the list page is then reached by flip, and its first row
		// in distance order is the one-day event.
		clickMenu(R.id.flip);
		ListView list = topMapList().slf.getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		// Only the first three texts are compared: a one-day event shows a single date where the
		// two-day event above shows a from-to pair.
		assertEquals(Arrays.asList("Details", "Spring Seedling Swap", "05/08/2027"), texts(app.myEventFragments.get(0).getView()).subList(0, 3));
	}

	@Test
	public void nearbyListsSourcesWithin25MilesUnderSelectedWithARedMarkerOnTheMap() throws Exception {
		// 30 miles south: not nearby.
		serve(StubServer.shippedData() + "source\tF\t105\tRaccoon River Farm\t\t\t\tDes Moines\tIA\t\t\t41.6000\t-93.6300\t\t\t\t\t\t\t\n");
		// The extra farm lies 0.448 degrees of latitude below the selected farm (42.048 minus
		// 41.6), about 31 miles at roughly 69 miles per degree, so it must be left out of the
		// nearby rows.
		openFarmDetails();
		clickMenu(R.id.nearby);
		MapListFragment nearby = topMapList();
		assertTrue(nearby instanceof NearbyMapListFragment);
		// The selected source forms its own section ahead of the Nearby section, and the 31-mile
		// farm is absent.
		assertEquals("[Selected: Ioway Creek Berry Farm, Nearby: Gilbert Creek Dairy, Hickory Grove Produce, Skunk River Acres]",
				rows(nearby.slf).toString());

		// Searches every overlay on the shared map for the item titled like the selected farm; a
		// later match overwrites an earlier one.
		OverlayItem selected = null;
		for (Object overlay : MapInstance.mapView.getOverlays()) {
			CustomItemizedOverlay<?> items = (CustomItemizedOverlay<?>) overlay;
			for (int i = 0; i < items.size(); i++) {
				if (items.getItem(i).getTitle().equals("Ioway Creek Berry Farm")) {
					selected = items.getItem(i);
				}
			}
		}
		// The selected farm's item carries no source, unlike an ordinary pin; the cast throws if
		// the item is a plain OverlayItem.
		assertNull(((CustomOverlayItem) selected).getSource());
		// The Nearby screen centres the map on the selected farm's latitude.
		assertEquals(42048000, MapInstance.mapView.getMapCenter().getLatitudeE6());
	}
}
