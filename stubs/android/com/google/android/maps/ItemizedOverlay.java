/*
 * Stand-in for com.google.android.maps.ItemizedOverlay of the Google Maps v1 add-on: an overlay
 * of items that the subclass hands out through size() and createItem(); populate() reads them.
 * Each item's marker (its own, else the default one) is drawn at its point, and a tap on a
 * marker reaches onTap(index), the topmost marker first.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private ArrayList<Item> mItems = new ArrayList<Item>();
	private Item mFocus;
	private int mLastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Sets the marker's bounds so that its centre stands on the item's point. */
	protected static Drawable boundCenter(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again; a focused item that is gone loses the focus. */
	protected final void populate() {
		ArrayList<Item> items = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
		mItems = items;
		if (mFocus != null && !items.contains(mFocus)) {
			mFocus = null;
		}
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	public Item getFocus() {
		return mFocus;
	}

	public void setFocus(Item item) {
		mFocus = item;
		mLastFocusedIndex = item == null ? -1 : mItems.indexOf(item);
	}

	public int getLastFocusedIndex() {
		return mLastFocusedIndex;
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		mLastFocusedIndex = lastFocusedIndex;
	}

	/** Called when the marker of the item at this index is tapped; true takes the tap. */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point point = new Point();
		// The shadow flag is ignored, so a shadow pass would draw the markers again; the SDK draws
		// only shadows when it is true.
		for (Item item : mItems) {
			mapView.getProjection().toPixels(item.getPoint(), point);
			canvas.save();
			canvas.translate(point.x, point.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		ArrayList<Item> items = mItems;
		Point tap = mapView.getProjection().toPixels(p, null);
		Point point = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(items.get(i).getPoint(), point);
			Rect bounds = new Rect(markerOf(items.get(i)).getBounds());
			bounds.offset(point.x, point.y);
			if (bounds.contains(tap.x, tap.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : mDefaultMarker;
	}
}
