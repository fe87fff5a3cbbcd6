/*
 * Stand-in for com.google.android.maps.Projection of the Google Maps v1 add-on: converts between
 * points and the MapView's pixels on a Web Mercator world of 256 pixels at zoom 0, doubling with
 * each zoom level, with the map's centre at the middle of the view.
 */
package com.google.android.maps;

import android.graphics.Point;

public final class Projection {

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double scale = worldSize();
		GeoPoint center = mMapView.getMapCenter();
		out.x = (int) Math.round((worldX(in) - worldX(center)) * scale) + mMapView.getWidth() / 2;
		out.y = (int) Math.round((worldY(in) - worldY(center)) * scale) + mMapView.getHeight() / 2;
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double scale = worldSize();
		GeoPoint center = mMapView.getMapCenter();
		double wx = worldX(center) + (x - mMapView.getWidth() / 2) / scale;
		double wy = worldY(center) + (y - mMapView.getHeight() / 2) / scale;
		double longitude = wx * 360.0 - 180.0;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	private double worldSize() {
		return 256.0 * (1 << mMapView.getZoomLevel());
	}

	/** 0 at longitude -180, 1 at +180. */
	private static double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0;
	}

	/** 0 at the north edge of the Mercator world, 1 at the south edge. */
	private static double worldY(GeoPoint p) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
