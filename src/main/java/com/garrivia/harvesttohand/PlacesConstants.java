/*
 * Shared values: a default radius, MAX_DISTANCE as half of it (75), MAX_TIME as fifteen minutes
 * (900000 ms), and an SDK check.
 */
package com.garrivia.harvesttohand;

import android.os.Build;

public class PlacesConstants {

	public static int DEFAULT_RADIUS = 150;
	public static int MAX_DISTANCE = PlacesConstants.DEFAULT_RADIUS / 2;
	public static long MAX_TIME = 1000 * 60 * 15;
	public static boolean SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= 9;
}
