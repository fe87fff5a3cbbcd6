/*
 * Returns a new GingerbreadLastLocationFinder when PlacesConstants.SUPPORTS_GINGERBREAD is true,
 * otherwise a new LegacyLastLocationFinder, each built from the given context.
 */
package com.garrivia.harvesttohand.locationutils;

import android.content.Context;

import com.garrivia.harvesttohand.PlacesConstants;

public class PlatformSpecificImplementationFactory
{
	public static ILastLocationFinder getLastLocationFinder(Context context) 
	{
		return PlacesConstants.SUPPORTS_GINGERBREAD ? 
				new GingerbreadLastLocationFinder(context)
				:
				new LegacyLastLocationFinder(context);
	}


}
