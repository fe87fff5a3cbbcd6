package com.garrivia.harvesttohand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.garrivia.harvesttohand.data.H2HDBHelper;

import org.junit.Test;

public class HomeTest extends AppHarness {

	@Test
	public void galleryShowsSeasonAssetsThenDownloadedPhotos() throws Exception {
		launch();
		HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("Home");
		// Three spring assets (64x40), then the two season-1 photos (320x200) saved to private files.
		assertEquals(64, width(home, 0));
		assertEquals(64, width(home, 2));
		assertEquals(320, width(home, 3));
		assertEquals(320, width(home, 4));
		assertEquals(64, width(home, 5));
		assertTrue(app.getFileStreamPath("ames_orchard_blossom.png").exists());
		assertTrue(app.getFileStreamPath("ames_market_greens.png").exists());

		H2HDBHelper db = new H2HDBHelper(app);
		Cursor images = db.loadImages(1);
		assertEquals(5, images.getCount());
		images.close();
		Cursor last = db.loadLastImageId();
		last.moveToFirst();
		assertEquals(2, last.getInt(0));
		last.close();
		db.close();
	}

	static int width(HomeFragment home, int position) {
		ImageView view = (ImageView) home.mGallery.getAdapter().getView(position, null, home.mGallery);
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void onlyPhotosBeyondTheLastStoredIdAreDownloadedAndOnlyThisSeasonsAreShown() throws Exception {
		launch();
		String photos = new java.io.File("stubs/server/photos/orchard_blossom.png").getAbsolutePath();
		serve(StubServer.shippedData() + "photo\t3\tames_barn.png\t1\t" + photos + "\nphoto\t4\tames_snow.png\t4\t" + photos + "\n");
		controller.pause().stop().destroy();
		launch();
		HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("Home");
		assertEquals(320, width(home, 5));
		assertEquals(64, width(home, 6));
		assertTrue(app.getFileStreamPath("ames_snow.png").exists());

		H2HDBHelper db = new H2HDBHelper(app);
		Cursor spring = db.loadImages(1);
		assertEquals(6, spring.getCount());
		spring.close();
		Cursor winter = db.loadImages(4);
		assertEquals(4, winter.getCount());
		winter.close();
		db.close();
	}
}
