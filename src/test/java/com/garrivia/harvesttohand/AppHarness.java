/*
 * Test base whose @Before resets the state that would otherwise carry over between Robolectric
 * tests in one JVM: static Application references, the data provider's context, the
 * removed-favorites list and the map's open id, then the stub server's data and a fresh GPS fix.
 * Tests then launch, act through the menu, tab and list helpers, and settle after anything that
 * posts work or starts an AsyncTask, because the assertions read results on the main thread. The
 * other helpers read state back: on-screen texts, list items, map pins, source-list rows and
 * logged analytics events.
 */
package com.garrivia.harvesttohand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivia.harvesttohand.data.H2HDataProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Each test is a new process of the app: the real H2HApplication, the stub server running with
 * the shipped data (or data of the test's own), and the launcher activity of the manifest started
 * as a user starts it. Ames, Iowa, where the shipped data is, is the device's last known location
 * when the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = RealTimeAnimationClock.class)
public abstract class AppHarness {

	static final double AMES_LAT = 42.0308;
	static final double AMES_LNG = -93.6319;

	H2HApplication app;
	/**
	 * Set by launch; null until a test launches.
	 */
	ActivityController<? extends ActionBarTabs> controller;
	ActionBarTabs activity;

	@Before
	public void newProcess() throws Exception {
		app = (H2HApplication) RuntimeEnvironment.getApplication();
		// In a new process these classes are loaded after H2HApplication.onCreate and keep this
		// Application; the provider keeps the first context it is given.
		ActionBarTabs.app = app;
		HomeFragment.app = app;
		FragmentAddToStack.app = app;
		CustomBalloonOverlayView.app = app;
		H2HDataProvider.getInstance(app).resetContext();
		RemovedFavorites.getInstance().clearRemovedFavorites();
		MapInstance.openId = 0;
		// serve takes data(), which a subclass can override to start from its own data.
		serve(data());
		// Timestamped now, with 10 m accuracy, on the GPS provider only.
		setLastKnownLocation(AMES_LAT, AMES_LNG, System.currentTimeMillis(), 10);
		// The device knew where it was when the app started: the app's start-up lookup again.
		app.updateLocation();
		settle();
	}

	/** The data the stub server serves; the shipped data file unless a test overrides it. */
	String data() throws Exception {
		return StubServer.shippedData();
	}

	/** Hands the stub server other data from now on. */
	void serve(String data) throws Exception {
		StubServer.serve(data, app.getString(R.string.DATA_SOURCE_URL));
	}

	void setLastKnownLocation(double lat, double lng, long time, float accuracy) {
		Location location = location(lat, lng, time, accuracy);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	static Location location(double lat, double lng, long time, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	/** Starts the manifest's launcher activity and lets its first work settle. */
	@SuppressWarnings("unchecked")
	ActionBarTabs launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The cast is unchecked; a launcher that is not an ActionBarTabs fails only where
		// controller.get() is stored in activity.
		Class<? extends ActionBarTabs> launcher = (Class<? extends ActionBarTabs>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start, post-create, resume and visible, in that order.
		controller = Robolectric.buildActivity(launcher, intent).setup();
		activity = controller.get();
		settle();
		return activity;
	}

	/** Runs the main looper, with time passing, until it and the AsyncTask threads are idle. */
	static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Runs out after 60 seconds of wall time without failing, so a task that never ends shows
		// up as a failing assertion afterwards.
		long deadline = System.currentTimeMillis() + 60000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < deadline) {
			// Each round moves the looper's clock on by 50 ms, so delayed messages and animations
			// run too.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			// Three idle rounds in a row are needed, because a finished task can post to the
			// looper, which can start another task; any busy round resets the count to 0.
			quiet = busy ? 0 : quiet + 1;
			sleep(20);
		}
	}

	/** Runs what the main looper has now, without waiting for background work. */
	static void shadowIdle() {
		// Unlike settle, the clock does not move and background tasks are not waited for.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Settles until the condition holds. */
	static void settleUntil(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				// Unlike settle, running out of time here fails the test.
				throw new AssertionError("condition not reached");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(20);
		}
		// A final settle lets the work that follows the condition's change finish too.
		settle();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The options menu as the action bar builds it. */
	RoboMenu optionsMenu() {
		return optionsMenu(activity);
	}

	static RoboMenu optionsMenu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		// Create then prepare, the order a real panel uses, so items changed in the prepare step
		// appear as the user would see them.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	void clickMenu(int id) {
		clickMenu(activity, id);
	}

	static void clickMenu(Activity activity, int id) {
		// The RoboMenuItem carries only the id, so a handler that reads anything else from the
		// item sees defaults.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
		settle();
	}

	/** Starts the activity that the given one asked for last, as the system would. */
	static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		ActivityController<T> next = Robolectric.buildActivity(expected, intent).setup();
		settle();
		return next;
	}

	void selectTab(String tag) {
		// Goes through the shared static bar, as a tap on a tab would, and settles so the tab's
		// fragment change has run.
		for (int i = 0; i < ActionBarTabs.bar.getTabCount(); i++) {
			if (tag.equals(ActionBarTabs.bar.getTabAt(i).getTag())) {
				ActionBarTabs.bar.selectTab(ActionBarTabs.bar.getTabAt(i));
			}
		}
		settle();
	}

	/** The texts of the visible TextViews under a view, in layout order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not visible cuts off its whole subtree, so its children are never
		// reported.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews as well, so their labels are included; empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Launches the app and picks a source type on the Explore tab. */
	void pickType(String description) throws Exception {
		launch();
		selectTab("Explore");
		pick(((ExploreActivity) activity.getSupportFragmentManager().findFragmentByTag("Explore")).getListView(), description);
	}

	/** A tap on the row that shows this text. */
	static void pick(ListView list, String row) {
		// The row must be on screen: its view is found among the attached children by its offset
		// from the first visible position, so with rows 5 to 12 showing, position 7 is child 2.
		int position = items(list).indexOf(row);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		settle();
	}

	static List<String> items(ListView list) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Items become text through String.valueOf, so pick finds a row only when an item's
			// toString matches the text asked for.
			items.add(String.valueOf(list.getItemAtPosition(i)));
		}
		return items;
	}

	/** The map list at the top of the selected tab's stack, or the tab's root one. */
	MapListFragment topMapList() {
		// app.type names the selected tab; any type other than Explore or Events falls to the
		// favourites stack.
		List<android.support.v4.app.Fragment> stack = "Explore".equals(app.type) ? app.myFragments
				: "Events".equals(app.type) ? app.myEventFragments : app.myFavoriteFragments;
		// Searched from the top, so the newest map list wins over older ones deeper in the stack.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i) instanceof MapListFragment) {
				return (MapListFragment) stack.get(i);
			}
		}
		// With no map list in the stack, the tab's root fragment is found by its tag and cast.
		return (MapListFragment) activity.getSupportFragmentManager().findFragmentByTag(app.type);
	}

	/** The display names of the sources the map has pins for. */
	static List<String> pins() {
		List<String> pins = new ArrayList<String>();
		for (Object overlay : MapInstance.mapView.getOverlays()) {
			CustomItemizedOverlay<?> items = (CustomItemizedOverlay<?>) overlay;
			for (int i = 0; i < items.size(); i++) {
				if (items.getItem(i).getSource() != null) {
					pins.add(items.getItem(i).getSource().getDisplayName());
				}
			}
		}
		return pins;
	}

	/** The rows of a source list: section header (if any) and display name. */
	static List<String> rows(SourceListFragment list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			SourceListFragment.Placeholder row = (SourceListFragment.Placeholder) list.getListAdapter().getItem(i);
			// Example: a row under a Farms header for a source named Orchard reads "Farms:
			// Orchard"; a row with no header is just the name.
			rows.add((row.hasSectionHeader ? row.sectionText + ": " : "") + row.source.getDisplayName());
		}
		return rows;
	}

	/** The Flurry stand-in's events, as the log has them. */
	static List<String> flurryEvents() {
		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			// Only messages that begin with "event " count, and the prefix is cut off, so "event
			// Search" comes back as "Search".
			if (item.msg.startsWith("event ")) {
				events.add(item.msg.substring("event ".length()));
			}
		}
		return events;
	}
}
