/*
 * Static holders for one map view, its parent layout, open item id, overlay list and tap flag,
 * shared across map fragments.
 */
package com.garrivia.harvesttohand;

import android.widget.FrameLayout;

import com.readystatesoftware.maps.TapControlledMapView;

import java.util.ArrayList;

public class MapInstance {
	static TapControlledMapView mapView;
	static FrameLayout parentView;
	static long openId;
	static ArrayList<CustomItemizedOverlay<CustomOverlayItem>> list;
	static boolean didTapMarker;
}
