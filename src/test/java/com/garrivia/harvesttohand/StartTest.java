/*
 * Drives the app through AppHarness and checks its first screen and its analytics: launch gives
 * four tabs in order with Home selected and a HomeFragment added, and Share and Info visible in
 * the options menu. The second test compares the whole event sequence recorded after
 * pickType("Farms") and the flip menu item.
 */
package com.garrivia.harvesttohand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppHarness {

	@Test
	public void startsWithFourTabsHomeSelectedAndShareAndInfo() throws Exception {
		launch();
		ActionBar bar = ActionBarTabs.bar;
		List<String> tabs = new ArrayList<String>();
		// Tags are gathered in index order, so the list's toString, here [Home, Explore, Events,
		// Favorites], checks both which tabs exist and their order; the cast assumes every tag is
		// a String.
		for (int i = 0; i < bar.getTabCount(); i++) {
			tabs.add((String) bar.getTabAt(i).getTag());
		}
		assertEquals("[Home, Explore, Events, Favorites]", tabs.toString());
		assertEquals("Home", bar.getSelectedTab().getTag());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Home") instanceof HomeFragment);

		RoboMenu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.share).isVisible());
		assertTrue(menu.findItem(R.id.info).isVisible());
		assertEquals("Share", menu.findItem(R.id.share).getTitle());
		assertEquals("Info", menu.findItem(R.id.info).getTitle());
	}

	@Test
	public void screensEventsReachTheFlurryStandIn() throws Exception {
		pickType("Farms");
		clickMenu(R.id.flip);
		assertEquals("[HOME_SELECTED, HOME_IMAGE_SCROLLED, EXPLORE_SELECTED, EXPLORE_ITEM_SELECTED {EXPLORE_TYPE=FARMS}, LIST_VIEW_SELECTED]",
				flurryEvents().toString());
		boolean session = false;
		for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("FlurryAgent")) {
			session |= item.msg.equals("session start ActionBarTabs");
		}
		assertTrue(session);
	}
}
