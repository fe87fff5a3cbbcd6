/*
 * Stand-in for com.google.android.maps.MyLocationOverlay of the Google Maps v1 add-on. The
 * stand-in map has no location layer of its own (the app draws its current-location marker with
 * an ItemizedOverlay), so this overlay draws nothing and has nothing to switch off.
 */
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public void disableMyLocation() {
	}
}
