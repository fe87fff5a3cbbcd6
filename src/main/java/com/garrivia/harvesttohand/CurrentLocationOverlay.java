/*
 * A plain subclass of MyLocationOverlay that hands its context and map straight to the parent and
 * changes no behaviour.
 */
package com.garrivia.harvesttohand;

import android.content.Context;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * The map's location layer. MapFragment adds it to the map and turns it off in onPause.
 */
public class CurrentLocationOverlay extends MyLocationOverlay {

	public CurrentLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
	}
}
