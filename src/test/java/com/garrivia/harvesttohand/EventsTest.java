package com.garrivia.harvesttohand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import com.garrivia.harvesttohand.data.H2HDataProvider;

import org.junit.Test;

public class EventsTest extends AppHarness {

	@Test
	public void eventsTabShowsEventsWithDatesByDistanceThenByDate() throws Exception {
		launch();
		selectTab("Events");
		MapListFragment events = topMapList();
		assertEquals(3, H2HDataProvider.getInstance(app).getSources("E").size());
		assertEquals("[Less than 25 miles: Spring Seedling Swap, Pumpkin Patch Weekend, Story County Harvest Festival]",
				rows(events.slf).toString());
		assertTrue(texts(events.slf.getListView()).contains("09/17/2027 - 09/19/2027"));
		assertTrue(texts(events.slf.getListView()).contains("05/08/2027"));

		((RadioButton) events.slf.getView().findViewById(R.id.sortByDate)).performClick();
		assertEquals("[Upcoming: Spring Seedling Swap, Story County Harvest Festival, Pumpkin Patch Weekend]",
				rows(events.slf).toString());
	}

	@Test
	public void dateOrderHeadsTodaysEventsTodayAndTheRestUpcoming() throws Exception {
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		serve(StubServer.shippedData() + "source\tE\t304\tAmes Public Garden\t\t\t\tAmes\tIA\t\t\t42.0350\t-93.6230\t\t\t\t\tFarm Tasting Day\t"
				+ today + "\t" + today + "\n");
		launch();
		selectTab("Events");
		MapListFragment events = topMapList();
		((RadioButton) events.slf.getView().findViewById(R.id.sortByDate)).performClick();
		assertEquals("[Today: Farm Tasting Day, Upcoming: Spring Seedling Swap, Story County Harvest Festival, Pumpkin Patch Weekend]",
				rows(events.slf).toString());
	}
}
