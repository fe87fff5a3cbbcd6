/*
 * Keeps the map's marker items in m_overlays and serves them to the balloon overlay base class
 * through createItem and size. Each add or remove clears the focused index and calls populate, so
 * the base class rebuilds its items from the list. Tapping an open balloon pushes a DetailFragment
 * for the item's source and records it in the app's fragment list for the current type. Opening a
 * balloon stores the source id and a tap flag on MapInstance. Balloon views are created as
 * CustomBalloonOverlayView.
 */
package com.garrivia.harvesttohand;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import java.util.ArrayList;

/**
 * @param <Item> Class that holds the marker data
 *
 */
public class CustomItemizedOverlay<Item extends OverlayItem> extends BalloonItemizedOverlay<CustomOverlayItem> {
         
        private ArrayList<CustomOverlayItem> m_overlays = new ArrayList<CustomOverlayItem>();
        private Context context;
                 
		H2HApplication app = H2HApplication.getInstance();

         public CustomItemizedOverlay(Drawable defaultMarker, MapView mapView) {
            // boundCenter anchors the marker drawable at its center over the point.
            super(boundCenter(defaultMarker), mapView);
            context = mapView.getContext();
            // populate runs on the empty list so that the base class starts with zero items before
            // the first draw.
            populate();
	  	}
                 
         public void addOverlay(CustomOverlayItem overlay) {
            m_overlays.add(overlay);

            //clear the last focused index before repopulating
			setLastFocusedIndex(-1); 
			
			// populate calls createItem for each index from 0 to size() - 1, so m_overlays must
			// already hold the new item.
			populate();
         }
            
          /**
           * Lets callers outside the class trigger the protected populate.
           */
          public void populateNow() {
        	populate();
          }
               
          public void removeOverlay(CustomOverlayItem item) {
             // If the item is not in the list, the list is unchanged, but the overlay is still
             // repopulated.
             m_overlays.remove(item);

             //clear the last focused index before repopulating
             setLastFocusedIndex(-1);
             
             populate();
          }

          @Override
          protected CustomOverlayItem createItem(int i) {
             return m_overlays.get(i);
          }
         
          @Override
          public int size() {
             return m_overlays.size();
          }
                 
          @Override
          public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	          // The shadow flag is replaced with false, so markers are never drawn with a shadow.
	          super.draw(canvas, mapView, false);
	      }

          @Override
          protected boolean onBalloonTap(int index, CustomOverlayItem item) {
             // Any exception while building or pushing the detail view is swallowed, and the tap
             // is still reported as handled.
             try {
               
            	//create the new DetailFragment and add it to the FragmentActivity's stack
          	    Bundle bundle = new Bundle();
          		// Only the serialized source and the nearby flag are passed; DetailFragment
          		// reloads the full record by id.
          		bundle.putSerializable("source", item.getSource());
          		bundle.putBoolean("isNearby", item.getIsNearby());

          		Fragment newFragment = DetailFragment.newInstance(bundle);

          		// The tag is the type plus "balloonDetail", for example "EventsballoonDetail".
          		FragmentAddToStack.addFragmentToStack(item.getFragmentActivity(), newFragment, app.type + "balloonDetail");
          		
          		// For any type other than these three, the fragment is pushed but recorded in no
          		// list.
          		if (app.type.equals("Explore"))
          			app.myFragments.add(newFragment);
          		else if (app.type.equals("Events"))
          			app.myEventFragments.add(newFragment);
          		else if (app.type.equals("Favorites"))
          			app.myFavoriteFragments.add(newFragment);
             }
             catch (Exception e) {}

          	 return true;
          }
                 
          // When the balloon view for the map item is open, remember which item
          // by saving its source ID
          @Override
          protected void onBalloonOpen(int i) {
              super.onBalloonOpen(i);
              
              // getFocus returns the focused item, which can be null, so both it and its source
              // are checked.
              CustomOverlayItem item = getFocus();
              if (item != null) {
                  PartialBaseSource source = item.getSource();
                  if (source != null)
                        MapInstance.openId = source.getId();
              }
              
              // The flag is set even when no source id could be recorded.
              MapInstance.didTapMarker = true;
          }
         
           @Override
           protected BalloonOverlayView<CustomOverlayItem> createBalloonOverlayView() {
              // Each balloon view gets the map's context and the base class's bottom offset.
              return new CustomBalloonOverlayView<CustomOverlayItem>(getMapView().getContext(), getBalloonBottomOffset());
           }
         }
