/*
 * Checks the Home gallery: the current season's bundled images come first, then photos downloaded
 * from the server, and only photos with ids above the last stored one are fetched again. data()
 * rewrites the served photo lines to the current season so the shipped photos show, and width
 * tells bundled images from downloaded ones by bitmap width, 64 against 320. H2HDBHelper is read
 * directly to count the images stored per season and the last image id.
 */
package com.garrivia.harvesttohand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.garrivia.harvesttohand.data.H2HDBHelper;
import com.garrivia.harvesttohand.util.SeasonHelper;

import org.junit.Test;

import java.util.Calendar;

public class HomeTest extends AppHarness {

	static final int SEASON = SeasonHelper.currentSeasonNumber();

	/** The shipped data, its two photos taken in this season. */
	@Override
	String data() throws Exception {
		// Multiline mode lets ^ match at each line start; the group keeps the word photo, the id
		// and the file name, and the season field 1 after them becomes SEASON, so photo, 7, x.png,
		// 1 reads photo, 7, x.png, 3 when SEASON is 3.
		return StubServer.shippedData().replaceAll("(?m)^(photo\t\\d+\t[^\t]+\t)1\t", "$1" + SEASON + "\t");
	}

	@Test
	public void galleryShowsSeasonAssetsThenDownloadedPhotos() throws Exception {
		// Spring from March 20, summer from June 21, fall from September 23, winter from December 22.
		Calendar now = Calendar.getInstance();
		// Calendar months start at 0, hence the +1; month times 100 plus day orders like the
		// calendar within a year, so each season start is one integer bound.
		int day = (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
		assertEquals(day >= 1222 || day < 320 ? 4 : day >= 923 ? 3 : day >= 621 ? 2 : 1, SEASON);
		launch();
		HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("Home");
		// The season's three assets (64x40), then the two photos (320x200) saved to private files.
		assertEquals(64, width(home, 0));
		assertEquals(64, width(home, 2));
		assertEquals(320, width(home, 3));
		assertEquals(320, width(home, 4));
		// Position 5 lies past the five images and shows a bundled image again, so the gallery
		// wraps around.
		assertEquals(64, width(home, 5));
		assertTrue(app.getFileStreamPath("ames_orchard_blossom.png").exists());
		assertTrue(app.getFileStreamPath("ames_market_greens.png").exists());

		H2HDBHelper db = new H2HDBHelper(app);
		Cursor images = db.loadImages(SEASON);
		assertEquals(5, images.getCount());
		images.close();
		Cursor last = db.loadLastImageId();
		last.moveToFirst();
		// The last stored id is 2; the photos served in the next test take ids 3 and 4 above it.
		assertEquals(2, last.getInt(0));
		last.close();
		db.close();
	}

	static int width(HomeFragment home, int position) {
		// The view is built from the adapter with nothing to reuse, so it reflects the image at
		// that position.
		ImageView view = (ImageView) home.mGallery.getAdapter().getView(position, null, home.mGallery);
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void onlyPhotosBeyondTheLastStoredIdAreDownloadedAndOnlyThisSeasonsAreShown() throws Exception {
		launch();
		String photos = new java.io.File("stubs/server/photos/orchard_blossom.png").getAbsolutePath();
		// SEASON % 4 + 1 always names a different season from 1 to 4: 4 gives 1, and 1 gives 2.
		int other = SEASON % 4 + 1;
		serve(data() + "photo\t3\tames_barn.png\t" + SEASON + "\t" + photos + "\nphoto\t4\tames_snow.png\t" + other + "\t" + photos + "\n");
		controller.pause().stop().destroy();
		launch();
		HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("Home");
		assertEquals(320, width(home, 5));
		// With six images, position 5 is the new photo and position 6 wraps back to a bundled
		// image.
		assertEquals(64, width(home, 6));
		assertTrue(app.getFileStreamPath("ames_snow.png").exists());

		H2HDBHelper db = new H2HDBHelper(app);
		Cursor now = db.loadImages(SEASON);
		assertEquals(6, now.getCount());
		now.close();
		Cursor later = db.loadImages(other);
		// The other season holds its three bundled images plus the one photo added for it, which
		// is stored though not shown.
		assertEquals(4, later.getCount());
		later.close();
		db.close();
	}
}
