/*
 * Overrides only the fresh-update step; the lookup and the listener forwarding come from the
 * parent.
 */
package com.garrivia.harvesttohand.locationutils;

import android.content.Context;
import android.location.Criteria;

/**
 * The same lookup as LegacyLastLocationFinder; the fresh update is asked for with
 * requestSingleUpdate, which the platform has from Gingerbread on.
 */
public class GingerbreadLastLocationFinder extends LegacyLastLocationFinder {

	public GingerbreadLastLocationFinder(Context context) {
		super(context);
	}

	@Override
	protected void requestSingleUpdate() {
		Criteria criteria = new Criteria();
		// When no enabled provider fits the unconstrained criteria, nothing is requested and the
		// changed-location listener never hears back.
		if (locationManager.getBestProvider(criteria, true) != null) {
			locationManager.requestSingleUpdate(criteria, singleUpdateListener, context.getMainLooper());
		}
	}
}
