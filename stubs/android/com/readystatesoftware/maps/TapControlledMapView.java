/*
 * Stand-in for the map balloons library's TapControlledMapView (outside code that no registry
 * serves): a MapView that tells a listener of a single tap no overlay took, and another of each
 * change of its centre or zoom level.
 */
package com.readystatesoftware.maps;

import android.content.Context;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class TapControlledMapView extends MapView {

	public interface onChangeListener {
		void onChange(MapView view, GeoPoint newCenter, GeoPoint oldCenter, int newZoom, int oldZoom);
	}

	private OnSingleTapListener mSingleTapListener;
	private onChangeListener mChangeListener;

	public TapControlledMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		mSingleTapListener = listener;
	}

	public void setOnChangeListener(onChangeListener listener) {
		mChangeListener = listener;
	}

	@Override
	protected boolean onSingleTap(MotionEvent e) {
		if (super.onSingleTap(e)) {
			return true;
		}
		return mSingleTapListener != null && mSingleTapListener.onSingleTap(e);
	}

	@Override
	protected void onMapMoved(GeoPoint oldCenter, int oldZoomLevel) {
		if (mChangeListener != null) {
			mChangeListener.onChange(this, getMapCenter(), oldCenter, getZoomLevel(), oldZoomLevel);
		}
	}
}
