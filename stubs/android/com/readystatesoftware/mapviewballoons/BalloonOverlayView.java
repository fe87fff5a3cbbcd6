/*
 * Stand-in for the map balloons library's BalloonOverlayView (outside code that no registry
 * serves): the balloon shown above a tapped marker. setupView fills it once; setBalloonData
 * shows each item. By default it shows the item's title and snippet. The bottom padding keeps it
 * clear of the marker.
 */
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {

	private final LinearLayout mLayout;
	private TextView mTitle;
	private TextView mSnippet;

	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		setPadding(0, 0, 0, balloonBottomOffset);
		mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		setupView(context, mLayout);
		addView(mLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	protected void setupView(Context context, ViewGroup parent) {
		parent.setBackgroundColor(Color.WHITE);
		mTitle = new TextView(context);
		mTitle.setTextColor(Color.BLACK);
		mSnippet = new TextView(context);
		mSnippet.setTextColor(Color.DKGRAY);
		parent.addView(mTitle);
		parent.addView(mSnippet);
	}

	protected void setBalloonData(Item item, ViewGroup parent) {
		mTitle.setText(item.getTitle());
		mSnippet.setText(item.getSnippet());
	}

	void setData(Item item) {
		setBalloonData(item, mLayout);
	}
}
