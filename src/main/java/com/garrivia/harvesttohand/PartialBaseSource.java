package com.garrivia.harvesttohand;

import java.io.Serializable;

/**
 * Interface for partial data for all sources that can be shown as a
 * marker on a map.
 */
public interface PartialBaseSource extends Serializable {

    /**
     * True if this source is a favorite, false otherwise
     */
    public boolean isFavorite();
    
    /**
     * If this source is a favorite, remove it from its favorite status.
     * Otherwise, make it a favorite.
     */
    public void toggleFavorite();
    
    /**
     * The id of this source
     */
    public long getId();
    
    /**
     * The source's display name
     */
    public String getDisplayName();
    
    /**
     * Gets the distance from this source to the given latitude and longitude
     */
    public double getDistance(double lat, double lng);

    /**
     * The source's type.
     */
    public String getSourceType();
    
    /**
     * Gets the source's latitude
     */
    public double getLatitude();
    
    /**
     * Gets the source's longitude
     */
    public double getLongitude();
    
    /**
     * The source's start date
     */
    public long getStartDate();
    
    /**
     * The source's end date
     */
    public long getEndDate();
}
