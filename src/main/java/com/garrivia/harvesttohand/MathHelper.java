/*
 * Converts distances with flat approximations: meters to miles, miles to degrees of latitude, and
 * miles to degrees of longitude widened by the cosine of latitude.
 */
package com.garrivia.harvesttohand;

public class MathHelper {
	static double mMilesPerDegree = 69.1;
	static double mDegreesPerRadian = 57.3;

	static double mMetersPerMile = 1609.344;

	public static double getMilesForMeters(double meters)
	{
		double miles = meters / mMetersPerMile;

		return miles;
	}

	public static double getLatDeltaForMiles(double miles)
	{
		return miles / mMilesPerDegree;
	}

	public static double getLngDeltaForMiles(double miles, double lat)
	{
		// Latitude is turned into radians via mDegreesPerRadian, e.g. 69.1 miles at latitude 60: 1
		// degree / cos(1.047) ≈ 2 degrees.
		double delta = (miles / mMilesPerDegree)/java.lang.Math.cos(lat / mDegreesPerRadian);

		return delta;
	}

}
