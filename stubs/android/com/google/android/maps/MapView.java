/*
 * Stand-in for com.google.android.maps.MapView of the Google Maps v1 add-on (a renderer that
 * can't be had here; this is a plain stand-in, not a map). It keeps a centre and a zoom level,
 * draws a plain background and then each overlay, passes a single tap to the overlays topmost
 * first, and pans when dragged. Children keep the order they were added in: those with
 * MapView.LayoutParams stand with their bottom centre on their point, the others across the
 * bottom of the view.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends ViewGroup {

	private final List<Overlay> mOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);
	private final GestureDetector mGestureDetector;
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoomLevel = 1;

	public MapView(Context context, String apiKey) {
		// There is no MapActivity check and the API key is ignored; the SDK's MapView throws for
		// any other context and needs a valid key to load tiles.
		super(context);
		setWillNotDraw(false);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return onSingleTap(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				moveTo(mProjection.fromPixels(getWidth() / 2 + (int) distanceX, getHeight() / 2 + (int) distanceY), mZoomLevel);
				return true;
			}
		});
	}

	/** The list the map draws from; hold its lock while iterating it. */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	public Projection getProjection() {
		return mProjection;
	}

	/** The stand-in draws no zoom buttons. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** The stand-in has no satellite imagery. */
	public void setSatellite(boolean on) {
	}

	void moveTo(GeoPoint center, int zoomLevel) {
		GeoPoint oldCenter = mCenter;
		int oldZoomLevel = mZoomLevel;
		if (center.equals(oldCenter) && zoomLevel == oldZoomLevel) {
			return;
		}
		mCenter = center;
		mZoomLevel = zoomLevel;
		requestLayout();
		invalidate();
		onMapMoved(oldCenter, oldZoomLevel);
	}

	/** Called after the centre or the zoom level changed. */
	protected void onMapMoved(GeoPoint oldCenter, int oldZoomLevel) {
	}

	/** Offers the tap to the overlays, topmost first; true when one took it. */
	protected boolean onSingleTap(MotionEvent e) {
		GeoPoint p = mProjection.fromPixels((int) e.getX(), (int) e.getY());
		Overlay[] overlays = overlaySnapshot();
		for (int i = overlays.length - 1; i >= 0; i--) {
			if (overlays[i].onTap(p, this)) {
				return true;
			}
		}
		return false;
	}

	private Overlay[] overlaySnapshot() {
		synchronized (mOverlays) {
			return mOverlays.toArray(new Overlay[mOverlays.size()]);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(232, 228, 216));
		// Overlays get one pass, with shadow false; the SDK calls every overlay first with shadow
		// true and then with false.
		for (Overlay overlay : overlaySnapshot()) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point point = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			if (child.getLayoutParams() instanceof LayoutParams) {
				mProjection.toPixels(((LayoutParams) child.getLayoutParams()).point, point);
				child.layout(point.x - width / 2, point.y - height, point.x - width / 2 + width, point.y);
			} else {
				child.layout(0, b - t - height, width, b - t);
			}
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/** Places a child with its bottom centre on a point of the map. */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public GeoPoint point;

		public LayoutParams(int width, int height, GeoPoint point) {
			super(width, height);
			this.point = point;
		}
	}
}
