/*
 * Gates both touch paths of the pager on one flag that starts on, so the page underneath can take
 * the gestures the pager would otherwise claim.
 */
package com.garrivia.harvesttohand;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off. While paging is off, touches neither page nor are
 * intercepted, so they reach the page itself (the map); setCurrentItem still switches pages.
 */
public class CustomViewPager extends ViewPager {

	private boolean mPagingEnabled = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With paging off, super is never called, so the pager does not track the gesture at all
		// and reports it unhandled.
		return mPagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return mPagingEnabled && super.onInterceptTouchEvent(event);
	}
}
