/*
 * Checks the Events tab's list: its rows, their dates, and the two orders behind the sort radio
 * buttons, distance and date. workshops builds served data that adds many events sharing a few
 * venues and days, so many rows share one sort key. The last test adds an event dated today to
 * bring out the Today section. Each test serves its data before launch so the app downloads it.
 */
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
		// Three events are stored for type E, and all three rows fall in the one distance section.
		assertEquals(3, H2HDataProvider.getInstance(app).getSources("E").size());
		assertEquals("[Less than 25 miles: Spring Seedling Swap, Pumpkin Patch Weekend, Story County Harvest Festival]",
				rows(events.slf).toString());
		// A multi-day event shows a from-to pair, a one-day event a single date.
		assertTrue(texts(events.slf.getListView()).contains("09/17/2027 - 09/19/2027"));
		assertTrue(texts(events.slf.getListView()).contains("05/08/2027"));

		((RadioButton) events.slf.getView().findViewById(R.id.sortByDate)).performClick();
		// Sorting by date renames the section and reorders the same three events by date.
		assertEquals("[Upcoming: Spring Seedling Swap, Story County Harvest Festival, Pumpkin Patch Weekend]",
				rows(events.slf).toString());
	}

	/** The shipped data and a series of workshops, taking turns at the venues and on the days. */
	static String workshops(int count, int venues, int days) throws Exception {
		// Workshop i goes to venue i % venues at latitude 42.03 + (i % venues) / 100.0, and i %
		// days becomes the last digit of a fixed day prefix, so days must be at most 10 to stay
		// one digit. For i = 5 and venues = 2 that is Hall 1 at 42.04.
		StringBuilder data = new StringBuilder(StubServer.shippedData());
		for (int i = 0; i < count; i++) {
			data.append("source\tE\t").append(500 + i).append("\tHall ").append(i % venues).append("\t\t\t\tAmes\tIA\t\t\t")
					.append(42.03 + i % venues / 100.0).append("\t-93.63\t\t\t\t\tWorkshop ").append(i)
					.append("\t2027-06-1").append(i % days).append("\t\n");
		}
		return data.toString();
	}

	@Test
	public void eventsSharingVenuesSortByDistance() throws Exception {
		// 61 workshops at two venues on two days plus the three shipped events make the 64 rows
		// asserted.
		serve(workshops(61, 2, 2));
		launch();
		selectTab("Events");
		// Workshop 0 is at Hall 0, latitude 42.03, the nearer of the two venues to the device at
		// 42.0308.
		assertEquals("Less than 25 miles: Workshop 0", rows(topMapList().slf).get(0));
		assertEquals(64, rows(topMapList().slf).size());
	}

	@Test
	public void eventsSharingDaysSortByDate() throws Exception {
		// 33 workshops over three venues and two days plus the three shipped events give 36 rows;
		// in date order the shipped one-day event still comes first.
		serve(workshops(33, 3, 2));
		launch();
		selectTab("Events");
		MapListFragment events = topMapList();
		((RadioButton) events.slf.getView().findViewById(R.id.sortByDate)).performClick();
		assertEquals("Upcoming: Spring Seedling Swap", rows(events.slf).get(0));
		assertEquals(36, rows(events.slf).size());
	}

	@Test
	public void dateOrderHeadsTodaysEventsTodayAndTheRestUpcoming() throws Exception {
		// Today's date in the yyyy-MM-dd form the served data uses, as both start and end, puts
		// this event in a Today section ahead of Upcoming.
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
