/*
 * Stand-in for the map balloons library's OnSingleTapListener (outside code that no registry
 * serves): told of a single tap on a TapControlledMapView that no overlay took.
 */
package com.readystatesoftware.maps;

import android.view.MotionEvent;

public interface OnSingleTapListener {
	boolean onSingleTap(MotionEvent e);
}
