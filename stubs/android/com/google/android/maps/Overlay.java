/*
 * Stand-in for com.google.android.maps.Overlay of the Google Maps v1 add-on: a layer that
 * MapView draws over its background and offers single taps to, topmost first.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when this layer took the tap, so the layers below don't see it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
