/*
 * Covers the Explore tab: the list of source types, the download a pick starts, and how that
 * download behaves with a newer server timestamp, over a hundred sources, no sources, bad data,
 * and a screen that ends or attaches early or late. Each test picks a type through the harness and
 * reads the map-list left on top, along with what H2HDataProvider stored. serve replaces what the
 * server returns, and a pause-stop-destroy of the controller ends the activity before the next
 * pick.
 */
package com.garrivia.harvesttohand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.garrivia.harvesttohand.data.H2HDataProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

public class ExploreTest extends AppHarness {

	@Test
	public void showsStoredTypesAtOnceThenServerListSortedByDescription() throws Exception {
		launch();
		// Tab 1 is Explore; the pending transaction runs at once so the fragment can be found by
		// its tag before settle.
		ActionBarTabs.bar.selectTab(ActionBarTabs.bar.getTabAt(1));
		activity.getSupportFragmentManager().executePendingTransactions();
		ExploreActivity explore = (ExploreActivity) activity.getSupportFragmentManager().findFragmentByTag("Explore");
		// Before settle only the one stored type shows; after it the server's four types appear,
		// sorted by description.
		assertEquals("[Events]", items(explore.getListView()).toString());
		settle();
		assertEquals("[Events, Farmers Markets, Farms, Orchards & U-Pick]", items(explore.getListView()).toString());
		assertEquals(4, H2HDataProvider.getInstance(app).getSourceTypes(null).size());
	}

	@Test
	public void pickingATypeDownloadsItsSourcesAndShowsThemOnMapAndList() throws Exception {
		pickType("Farms");
		assertEquals("Explore:Farms", ActionBarTabs.bar.getSubtitle());
		assertEquals(4, H2HDataProvider.getInstance(app).getSources("F").size());
		MapListFragment mapList = topMapList();
		assertEquals("[Less than 25 miles: Ioway Creek Berry Farm, Skunk River Acres, Gilbert Creek Dairy, Hickory Grove Produce]",
				rows(mapList.slf).toString());
		assertTrue(pins().toString(), pins().containsAll(java.util.Arrays.asList("Ioway Creek Berry Farm", "Skunk River Acres", "Gilbert Creek Dairy")));
	}

	@Test
	public void sourcesAreDownloadedAgainOnlyWhenTheServersTimestampIsNewer() throws Exception {
		pickType("Farms");
		// A fifth farm, id 105, added to the served data while the Farms type keeps its timestamp.
		String farm = "source\tF\t105\tNew Leaf Farm\t\t\t\tAmes\tIA\t\t\t42.0300\t-93.6300\t\t\t\t\t\t\t\n";
		serve(StubServer.shippedData() + farm);
		controller.pause().stop().destroy();
		pickType("Farms");
		// Still four: the type's timestamp is unchanged, so the stored sources are kept and the
		// new farm is not fetched.
		assertEquals(4, topMapList().mSources.size());

		// Only the timestamp on the Farms type line changes, to one later than the stored value,
		// which brings a fresh download.
		serve(StubServer.shippedData().replace("type\tF\tFarms\t2025-04-01 08:00", "type\tF\tFarms\t2099-01-01 00:00") + farm);
		controller.pause().stop().destroy();
		pickType("Farms");
		assertEquals(5, topMapList().mSources.size());
		// The new farm at 42.03, -93.63 is nearest to the device and so heads the list.
		assertEquals("Less than 25 miles: New Leaf Farm", rows(topMapList().slf).get(0));
	}

	@Test
	public void aTypeOfMoreThanAHundredSourcesIsDownloadedWholeInChunks() throws Exception {
		// A new type B with 150 sources, past the hundred in the test name; latitudes step by
		// 0.001, so Barn 149 sits at 42.149.
		StringBuilder data = new StringBuilder(StubServer.shippedData()).append("type\tB\tBarns\t2025-04-01 08:00\n");
		for (int i = 0; i < 150; i++) {
			data.append("source\tB\t").append(1000 + i).append("\tBarn ").append(i).append("\t\t\t\tAmes\tIA\t\t\t")
					.append(42.0 + i / 1000.0).append("\t-93.6\t\t\t\t\t\t\t\n");
		}
		serve(data.toString());
		pickType("Barns");
		// All 150 arrive both in the provider and as list rows, so no part of the set is lost or
		// doubled.
		assertEquals(150, H2HDataProvider.getInstance(app).getSources("B").size());
		assertEquals(150, rows(topMapList().slf).size());
	}

	@Test
	public void aTypeWithNoSourcesEndsItsDownloadEmptyAndLaterDownloadsStillRun() throws Exception {
		// A type line with no source lines under it.
		serve(StubServer.shippedData() + "type\tW\tWineries\t2025-04-01 08:00\n");
		pickType("Wineries");
		assertEquals("Explore:Wineries", ActionBarTabs.bar.getSubtitle());
		// The subtitle still names the type, and the list is empty.
		assertEquals("[]", rows(topMapList().slf).toString());

		activity.onBackPressed();
		settle();
		ExploreActivity explore = (ExploreActivity) activity.getSupportFragmentManager().findFragmentByTag("Explore");
		// Farms picked afterwards still gets its four sources, so the empty download did not block
		// later ones.
		pick(explore.getListView(), "Farms");
		assertEquals(4, topMapList().mSources.size());
	}

	@Test
	public void aCountTheServerFailsToGiveEndsTheDownloadEmpty() throws Exception {
		launch();
		selectTab("Explore");
		// Served after the type list has loaded, so only the pick of Farms meets the bad data.
		serve("bad data\n");
		pick(((ExploreActivity) activity.getSupportFragmentManager().findFragmentByTag("Explore")).getListView(), "Farms");
		// The latest dialog must already be closed, and the list ends empty.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("[]", rows(topMapList().slf).toString());
	}

	@Test
	public void aScreenThatEndsBeforeItsSourcesArriveEndsCleanlyAndLaterDownloadsStillRun() throws Exception {
		launch();
		selectTab("Explore");
		ListView types = ((ExploreActivity) activity.getSupportFragmentManager().findFragmentByTag("Explore")).getListView();
		// Taps Farms by its index in the list's items, then runs the transaction but not settle,
		// so the download is still pending when the activity is destroyed.
		int farms = items(types).indexOf("Farms");
		types.performItemClick(types.getChildAt(farms), farms, farms);
		activity.getSupportFragmentManager().executePendingTransactions();
		controller.pause().stop().destroy();

		// A later pick of another type still downloads its three sources.
		pickType("Orchards & U-Pick");
		assertEquals(3, topMapList().mSources.size());
	}

	@Test
	public void sourcesThatArriveBeforeTheirMapListIsAttachedAreShownOnceItIs() throws Exception {
		pickType("Farms");
		activity.onBackPressed();
		settle();
		// ExploreActivity's steps for a pick, with the (skipped) download ending before the
		// fragment transaction runs.
		SourceType farms = com.garrivia.harvesttohand.data.H2HDataProvider.getInstance(activity).getSourceType("F");
		SourceMapListFragment mapList = SourceMapListFragment.newInstance(farms);
		mapList.mSourceType = farms;
		// The list passed in is empty, yet four rows show after settle, so the rows come from the
		// Farms sources the first pick stored and not from this call.
		mapList.sourcesUpdated(new ArrayList<PartialBaseSource>());
		FragmentAddToStack.addFragmentToStack(activity, mapList, "ExploreMapList");
		app.myFragments.add(mapList);
		settle();
		assertEquals(4, rows(mapList.slf).size());
	}
}
