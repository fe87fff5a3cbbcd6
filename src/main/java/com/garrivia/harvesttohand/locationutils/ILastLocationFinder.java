/*
 * Declares getting a best last Location for a minimum distance and time, reporting changes to a
 * LocationListener, and cancelling.
 */
package com.garrivia.harvesttohand.locationutils;

import android.location.Location;
import android.location.LocationListener;

public interface ILastLocationFinder
{

    void setChangedLocationListener(LocationListener l);

    Location getLastBestLocation(int minDistance, long minTime);

    void cancel();

}
