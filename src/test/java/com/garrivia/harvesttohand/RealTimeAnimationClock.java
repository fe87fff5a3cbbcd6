/*
 * Shadows AnimationUtils so animation time is the host's uptime plus the real time passed since
 * START, and so keeps moving while the main looper drains its queue.
 */
package com.garrivia.harvesttohand;

import android.os.SystemClock;
import android.view.animation.AnimationUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's clock stands still while the main looper runs its queue, so a fling or an animation
 * that posts itself again until its time is up (the Home gallery's fling does) would never end.
 * Here animation time also moves on with real time, as on a device.
 */
@Implements(AnimationUtils.class)
public class RealTimeAnimationClock {

	private static final long START = System.nanoTime();

	@Implementation
	protected static long currentAnimationTimeMillis() {
		// Nanoseconds over 1,000,000 give milliseconds: with uptime 1000 and 250 ms of real time
		// since START, the result is 1250.
		return SystemClock.uptimeMillis() + (System.nanoTime() - START) / 1000000;
	}
}
