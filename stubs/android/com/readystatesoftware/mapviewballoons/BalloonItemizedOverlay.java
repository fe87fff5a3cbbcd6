/*
 * Stand-in for the map balloons library's BalloonItemizedOverlay (outside code that no registry
 * serves): an ItemizedOverlay that, when a marker is tapped or an item is focused, shows the
 * view made by createBalloonOverlayView() above it, filled with that item, and closes any other
 * balloon on the map. A click on the balloon goes to onBalloonTap. The R ids of the library are
 * not used.
 */
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final MapView mMapView;
	private final int mBalloonBottomOffset;
	private BalloonOverlayView<Item> mBalloonView;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		mMapView = mapView;
		mBalloonBottomOffset = defaultMarker.getBounds().height() / 2;
	}

	public MapView getMapView() {
		return mMapView;
	}

	public int getBalloonBottomOffset() {
		return mBalloonBottomOffset;
	}

	protected BalloonOverlayView<Item> createBalloonOverlayView() {
		return new BalloonOverlayView<Item>(mMapView.getContext(), mBalloonBottomOffset);
	}

	/** Called when the open balloon is clicked; true when the click was handled. */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	/** Called after a tap on the marker at this index opened its balloon. */
	protected void onBalloonOpen(int index) {
	}

	@Override
	protected boolean onTap(int index) {
		setFocus(getItem(index));
		onBalloonOpen(index);
		return true;
	}

	/** Focusing an item opens its balloon; null closes it. */
	@Override
	public void setFocus(Item item) {
		if (item == null) {
			hideBalloon();
		} else {
			hideAllBalloons();
			super.setFocus(item);
			showBalloon(item);
		}
	}

	/** Closes this overlay's balloon, and its item loses the focus. */
	public void hideBalloon() {
		if (mBalloonView != null) {
			mBalloonView.setVisibility(View.GONE);
		}
		super.setFocus(null);
	}

	/** Closes the balloons of every balloon overlay on the map. */
	public void hideAllBalloons() {
		Overlay[] overlays;
		synchronized (mMapView.getOverlays()) {
			overlays = mMapView.getOverlays().toArray(new Overlay[0]);
		}
		for (Overlay overlay : overlays) {
			if (overlay instanceof BalloonItemizedOverlay) {
				((BalloonItemizedOverlay<?>) overlay).hideBalloon();
			}
		}
		hideBalloon();
	}

	private void showBalloon(final Item item) {
		if (mBalloonView == null) {
			mBalloonView = createBalloonOverlayView();
			mBalloonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Item focus = getFocus();
					if (focus != null) {
						onBalloonTap(getLastFocusedIndex(), focus);
					}
				}
			});
		}
		mBalloonView.setData(item);
		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint());
		if (mBalloonView.getParent() != mMapView) {
			if (mBalloonView.getParent() != null) {
				((ViewGroup) mBalloonView.getParent()).removeView(mBalloonView);
			}
			mMapView.addView(mBalloonView, params);
		} else {
			mBalloonView.setLayoutParams(params);
		}
		mBalloonView.setVisibility(View.VISIBLE);
	}
}
