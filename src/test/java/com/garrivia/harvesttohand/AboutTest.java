/*
 * Opens AboutActivity from the launcher's info menu item and checks each site button in turn
 * against the parallel arrays below: every click must start a VIEW intent for the page at the same
 * index. It then checks that the legal button reveals the bundled legal page in the web view, and
 * that Back hides it again.
 */
package com.garrivia.harvesttohand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;

public class AboutTest extends AppHarness {

	@Test
	public void siteButtonsOpenTheirPagesAndLegalShowsUntilTheActionModeEnds() throws Exception {
		launch();
		clickMenu(R.id.info);
		AboutActivity about = startNext(activity, AboutActivity.class).get();
		int[] buttons = { R.id.ff_button, R.id.anico_button, R.id.h2h_button };
		String[] sites = { "http://www.farm-insurer.example", "http://www.life-insurer.example", "http://www.produce-finder.example" };
		for (int i = 0; i < buttons.length; i++) {
			about.findViewById(buttons[i]).performClick();
			Intent browse = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browse.getAction());
			assertEquals(sites[i], browse.getDataString());
		}

		WebView legal = (WebView) about.findViewById(R.id.webkit);
		assertEquals(View.INVISIBLE, legal.getVisibility());
		about.findViewById(R.id.legal_button).performClick();
		// Lets the click's posted work run before the visibility is read.
		settle();
		assertEquals(View.VISIBLE, legal.getVisibility());
		assertEquals("file:///android_asset/Legal.html", shadowOf(legal).getLastLoadedUrl());

		// Back ends the action mode, and the legal page goes with it.
		View decor = about.getWindow().getDecorView();
		// A full press, key-down then key-up, as a real key delivers it.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
		assertEquals(View.INVISIBLE, legal.getVisibility());
	}
}
