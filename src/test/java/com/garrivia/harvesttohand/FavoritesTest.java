/*
 * Checks the star on list rows: toggling it marks sources as favorites in the database, the
 * Favorites tab lists and pins them, and unstarring there removes both row and pin.
 * sourceFavoriteIds reads the FavoriteId column straight from the database for the two farms, so
 * the test sees the stored value and not only what the provider reports.
 */
package com.garrivia.harvesttohand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.garrivia.harvesttohand.data.H2HDBHelper;
import com.garrivia.harvesttohand.data.H2HDataProvider;

import org.junit.Test;

import java.util.Arrays;

public class FavoritesTest extends AppHarness {

	@Test
	public void starMarksFavoritesThatTheFavoritesTabShowsAndRemoves() throws Exception {
		pickType("Farms");
		clickMenu(R.id.flip);
		ListView list = topMapList().slf.getListView();
		// Row 0 once, row 1 three times: an odd count leaves both starred.
		star(list, 0).performClick();
		star(list, 1).performClick();
		star(list, 1).performClick();
		star(list, 1).performClick();
		// Row 1 took FavoriteId 2 on its first click, lost it on the second and took 3 on the
		// third, so ids are not reused; 0 marks no favorite, as after the unstar below.
		assertEquals(Arrays.asList(1L, 3L), sourceFavoriteIds());
		assertEquals(2, H2HDataProvider.getInstance(app).getMyFavorites().size());

		selectTab("Favorites");
		MapListFragment favorites = topMapList();
		assertEquals("[Less than 25 miles: Ioway Creek Berry Farm, Skunk River Acres]", rows(favorites.slf).toString());
		assertEquals(Arrays.asList("Ioway Creek Berry Farm", "Skunk River Acres"), pins());

		clickMenu(R.id.flip);
		star(favorites.slf.getListView(), 0).performClick();
		assertEquals("[Less than 25 miles: Skunk River Acres]", rows(favorites.slf).toString());
		assertEquals(1, H2HDataProvider.getInstance(app).getMyFavorites().size());
		assertEquals(Arrays.asList(0L, 3L), sourceFavoriteIds());

		clickMenu(R.id.flip);
		assertEquals(Arrays.asList("Skunk River Acres"), pins());
	}

	static View star(ListView list, int position) {
		settle();
		// settle first so the rows are laid out; getChildAt counts visible children only, hence
		// the first visible position is subtracted.
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.favoritesButton);
	}

	/** Source.FavoriteId of Ioway Creek (104) and Skunk River (101). */
	java.util.List<Long> sourceFavoriteIds() {
		H2HDBHelper db = new H2HDBHelper(app);
		java.util.List<Long> ids = new java.util.ArrayList<Long>();
		for (long id : new long[] { 104, 101 }) {
			Cursor c = db.loadSource(id);
			c.moveToFirst();
			ids.add(c.getLong(c.getColumnIndex("FavoriteId")));
			c.close();
		}
		db.close();
		return ids;
	}
}
