/*
 * Map marker that adds to OverlayItem the source it stands for, an image URL, the FragmentActivity
 * that hosts it and a nearby flag. The balloon and overlay classes read these fields to fill
 * callouts, pick click listeners and push fragments.
 */
package com.garrivia.harvesttohand;

import android.support.v4.app.FragmentActivity;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * Class that holds/extends/sets data for CustomItemizedOverlays
 *
 */
public class CustomOverlayItem extends OverlayItem {
     private PartialBaseSource mSource;
     protected String mImageURL;
     protected FragmentActivity mActivity;
     /**
      * Package-private, so the balloon view reads it directly as well as through getIsNearby.
      */
     boolean isNearby;
     
     public CustomOverlayItem(GeoPoint geoPoint, String sourceName, String address, String imageURL) {
         // The source name becomes the marker title and the address becomes its snippet.
         super(geoPoint, sourceName, address);
         mImageURL = imageURL;
     }
     
     public boolean getIsNearby() {
    	 return isNearby;
     }
     
     public void setIsNearby(boolean nearby) {
    	 isNearby = nearby;
     }
     
     public String getImageURL() {
         return mImageURL;
     }
     
     public void setImageURL(String url) {
         mImageURL = url;
     }

     public void setSource(PartialBaseSource source) {
         mSource = source;
     }
     
     public PartialBaseSource getSource() {
         return mSource;
     }
     
     public void setFragmentActivity(FragmentActivity fragmentActivity) {
    	 mActivity = fragmentActivity;
     }
     
     public FragmentActivity getFragmentActivity() {
    	 return mActivity;
     }
}
