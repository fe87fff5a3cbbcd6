/*
 * Shows an endless, auto-started gallery of home images. onCreate fetches the image names from
 * H2HDataProvider, passing itself so imagesUpdated can append names that arrive later, and
 * onDestroy unregisters it. ImageAdapter reports Integer.MAX_VALUE items and folds each position
 * back onto the name list with a modulo. Each image is looked up first as an asset under
 * HomeImages/ and then as a file in the app's private storage. The source-related listener
 * callbacks do nothing here.
 */
package com.garrivia.harvesttohand;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.garrivia.harvesttohand.data.H2HDataProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class HomeFragment extends SherlockFragment implements H2HDataProvider.H2HDataProviderListener {
	/**
	 * Read once when the class is first loaded and shared by every instance.
	 */
	static H2HApplication app = H2HApplication.getInstance();
	SuperGallery mGallery;
	private ArrayList<String> mImagePaths;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The returned list is kept and later grown in place by imagesUpdated.
		mImagePaths = H2HDataProvider.getInstance(getActivity()).getHomeImages(this);
	}

	/**
	 * Hides the email, route and flip items; each is checked for null because the menu may not
	 * contain it.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (menu.findItem(R.id.email) != null) {
			menu.findItem(R.id.email).setVisible(false);
		}

		if (menu.findItem(R.id.route) != null) {
			menu.findItem(R.id.route).setVisible(false);
		}

		if (menu.findItem(R.id.flip) != null) {
			menu.findItem(R.id.flip).setVisible(false);
		}
	}

	@Override
	public void onInflate( Activity a, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(a, attrs, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		H2HDataProvider.getInstance(getActivity()).unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main,container,false);

		mGallery = (SuperGallery) v.findViewById(R.id.gallery);

		mGallery.setAdapter(new ImageAdapter(app.getApplicationContext()));
		// Start in the middle of the endless gallery, aligned to the first image
		mGallery.setSelection((Integer.MAX_VALUE / 2) - ((Integer.MAX_VALUE / 2) % mImagePaths.size()), true);
		// didFling is per instance, so the automatic fling runs only on the first view creation;
		// later recreations keep the user's position.
		if (!didFling) 
		{
			// Starts the gallery moving with a horizontal velocity of -2400 and no touch events.
			mGallery.onFling(null, null, -2400, 0);
			didFling = true;
		}

		mGallery.setFadingEdgeLength(0);

		return v;
	}

	boolean didFling = false;

	public class ImageAdapter extends BaseAdapter {

		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		/**
		 * A count this large makes the gallery effectively endless; real positions are mapped back
		 * by checkPosition.
		 */
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		public Object getItem(int position) {
			return checkPosition(position);
		}

		public long getItemId(int position) {
			return checkPosition(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is made on each call; convertView is not reused.
			ImageView i = new ImageView(mContext);
			
			int checkPosition = checkPosition(position);
			
			try {
				// Assets are tried first; an IOException here means the name is not under
				// HomeImages/ and the same name is tried in private files.
				InputStream myStream = getActivity().getAssets().open("HomeImages/" + mImagePaths.get(checkPosition));
				
				Bitmap bm = BitmapFactory.decodeStream(myStream);
				myStream.close();
				i.setImageBitmap(bm);
			} catch (IOException e) {
				try {
					InputStream myStream = getActivity().openFileInput(mImagePaths.get(checkPosition));
					
					Bitmap bm = BitmapFactory.decodeStream(myStream);
					myStream.close();
					i.setImageBitmap(bm);
				}
				catch (IOException e2) {
					// If both sources fail, the empty ImageView is still returned so the gallery
					// keeps its slot.
					e2.printStackTrace();
				}
			}

			// Each image fills the whole gallery, and FIT_XY stretches it regardless of aspect
			// ratio.
			i.setLayoutParams(new Gallery.LayoutParams(parent.getWidth(), parent.getHeight()));
			i.setScaleType(ImageView.ScaleType.FIT_XY); 
			return i;
		}
		
		// Checks to see position is valid for our array - if not, uses modulo so views at the end of the list
		private int checkPosition(int position)
		{
			// E.g. position 7 with 5 names returns 2; positions below the size pass through
			// unchanged.
			if (position >= mImagePaths.size()) {
				return position % mImagePaths.size();
			}
			
			return position;
		}

	}

	private void scroll(int type) {
		View selectedV = mGallery.getSelectedView();
		int idx = mGallery.indexOfChild(selectedV);

		switch (type) {
		case 1:
			break;

		case 2:
			if (idx > 0)
				idx--;
			break;

		default:
			if (idx < mGallery.getChildCount() - 1)
				idx++;
		}

		View nextView = mGallery.getChildAt(idx);
		int x = nextView.getLeft() + (nextView.getWidth() / 2);
		int y = nextView.getTop() + (nextView.getHeight() / 2);

		String.format("x=%d, y=%d", x, y);

		MotionEvent event = MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, x, y, 0);
		mGallery.onDown(event);
		mGallery.onSingleTapUp(null);
	}

	@Override
	public void sourceTypesUpdated(ArrayList<SourceType> sourceTypes) {}

	@Override
	public void sourcesUpdated(ArrayList<PartialBaseSource> sources) {}

	@Override
	public void sourcesUpdated(Cursor c) {}

	@Override
	public void imagesUpdated(ArrayList<String> images) {
		// New names go after the existing ones, so the modulo range in checkPosition grows with
		// them.
		mImagePaths.addAll(images);
	}
}
