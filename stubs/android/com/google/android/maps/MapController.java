/*
 * Stand-in for com.google.android.maps.MapController of the Google Maps v1 add-on: moves and zooms
 * its MapView. animateTo moves at once; there is no animation.
 */
package com.google.android.maps;

public final class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.moveTo(point, mMapView.getZoomLevel());
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Zoom 1 shows the whole world; each level doubles the scale, up to 21. */
	public int setZoom(int zoomLevel) {
		mMapView.moveTo(mMapView.getMapCenter(), Math.max(1, Math.min(21, zoomLevel)));
		return mMapView.getZoomLevel();
	}
}
