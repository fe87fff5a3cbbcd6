/*
 * Uses the same harness as the tests but asserts nothing: after launch it prints the tab tags with
 * the selected one, every visible text, how many gallery children are laid out and the analytics
 * events so far. Last it draws the decor view into a bitmap and writes that out as a PNG.
 */
package com.garrivia.harvesttohand;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start, run by the README's start command (not part of the tests): the stub server,
 * then the manifest's launcher activity under Robolectric. It prints the tabs and what the Home
 * screen lists, the analytics events, and saves the window as target/app-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppHarness {

	@Test
	public void start() throws Exception {
		launch();
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < ActionBarTabs.bar.getTabCount(); i++) {
			tabs.append(i == 0 ? "" : ", ").append(ActionBarTabs.bar.getTabAt(i).getTag());
		}
		System.out.println("Tabs: " + tabs + " (selected: " + ActionBarTabs.bar.getSelectedTab().getTag() + ")");
		System.out.println("On screen: " + texts(activity.getWindow().getDecorView()));
		HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("Home");
		System.out.println("Home gallery: " + home.mGallery.getChildCount() + " pictures in view");
		System.out.println("Analytics events: " + flurryEvents());

		View window = activity.getWindow().getDecorView();
		// Sized from the laid-out decor view; native graphics mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// A relative path, so the file is written under the directory the run starts from, which
		// must already have a target folder.
		FileOutputStream png = new FileOutputStream("target/app-start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("Window saved as target/app-start.png");
	}
}
