/*
 * Builds one stack on Explore, the type list and then a source opened from the flipped map list,
 * and one on Events, a detail opened from a map balloon. It then checks that Back pops only the
 * selected tab's stack, leaves the other tab's alone, reattaches the root fragment once a stack
 * empties, and finishes the activity only from an empty root.
 */
package com.garrivia.harvesttohand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

public class BackTest extends AppHarness {

	@Test
	public void backPopsTheSelectedTabsOwnStackThenFinishesAtItsRoot() throws Exception {
		pickType("Farms");
		clickMenu(R.id.flip);
		ListView list = topMapList().slf.getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		assertEquals(2, app.myFragments.size());
		// Only the top of a stack is attached: the type list under it is not.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Explore").isDetached());

		selectTab("Events");
		// GeoPoint takes microdegrees, so this point is 41.951, -93.666.
		MapTest.tap(new com.google.android.maps.GeoPoint(41951000, -93666000));
		MapTest.balloon().performClick();
		settle();
		assertEquals(1, app.myEventFragments.size());

		activity.onBackPressed();
		settle();
		assertEquals(0, app.myEventFragments.size());
		assertEquals(2, app.myFragments.size());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Events").isAdded());

		selectTab("Explore");
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Explore").isDetached());
		activity.onBackPressed();
		settle();
		assertEquals(1, app.myFragments.size());
		assertTrue(app.myFragments.get(0) instanceof SourceMapListFragment);
		activity.onBackPressed();
		settle();
		assertEquals(0, app.myFragments.size());
		assertFalse(activity.getSupportFragmentManager().findFragmentByTag("Explore").isDetached());
		assertEquals("Explore", ActionBarTabs.bar.getSubtitle());
		assertFalse(activity.isFinishing());
		// No settle after this last Back: finish sets isFinishing at once.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
