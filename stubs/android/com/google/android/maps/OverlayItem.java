/*
 * Stand-in for com.google.android.maps.OverlayItem of the Google Maps v1 add-on: a point with a
 * title, a snippet and an optional marker of its own.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;
	protected Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/** The marker keeps the bounds its caller gave it; they are relative to the point. */
	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/** Null when the item has no marker of its own and its overlay's default marker is used. */
	public Drawable getMarker(int stateBitset) {
		// stateBitset is ignored; the SDK sets the marker's drawable state from it.
		return mMarker;
	}
}
