/*
 * Fills and wires the map callout shown for a tapped marker. setupView inflates the callout layout
 * and keeps its four subviews, and setBalloonData then writes one CustomOverlayItem's title,
 * snippet and icons into them, so setupView must run first. The favorite icon gets one of two
 * click listeners, chosen by the app-wide type and the item's nearby flag. setBalloonData also
 * records the balloon's parent and the item's source in the shared application object.
 * FavoriteFavoritesOnClickListener takes the marker off the map and out of the map fragment's
 * list, while SourceFavoritesOnClickListener flips the favorite state and refreshes the matching
 * list fragment.
 */
package com.garrivia.harvesttohand;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import java.util.ArrayList;

/**
 * @param <Item>
 * View that is displayed when marker is tapped
 */
public class CustomBalloonOverlayView<Item extends OverlayItem> extends BalloonOverlayView<CustomOverlayItem> {
        /**
         * Static so that the static nested FavoriteFavoritesOnClickListener can read app.type; it
         * is fetched once, when the class loads.
         */
        static H2HApplication app = H2HApplication.getInstance();

        private TextView title;
        private ImageView image;
        private TextView subtitle;
        private ImageView detailImage;
        private Context mContext;
        private AgSource currentItem;

        public CustomBalloonOverlayView(Context context, int balloonBottomOffset) {
            super(context, balloonBottomOffset);
            mContext = context;
        }
     
        //sets up the balloon
        @Override
        protected void setupView(Context context, final ViewGroup parent) {
            // inflate and get handle to the balloon subviews
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a non-null root, inflate attaches the layout to parent and returns parent, so
            // the lookups below search inside parent.
            View v = inflater.inflate(R.layout.custom_callout_balloon, parent);
            title = (TextView) v.findViewById(R.id.balloon_item_title);
            image = (ImageView) v.findViewById(R.id.balloon_item_image);
            subtitle = (TextView) v.findViewById(R.id.balloon_item_snippet);
            detailImage = (ImageView) v.findViewById(R.id.balloon_item_image2);
        }
     
        //sets data in items
 	   @SuppressWarnings("deprecation")
 	   @Override
 	  protected void setBalloonData(final CustomOverlayItem item, final ViewGroup parent) {
            title.setText(item.getTitle());
            
            // An empty URL clears both icons. A null URL would throw here, since length() is
            // called on it.
            if (item.getImageURL().length() == 0) {
            	image.setImageDrawable(null);
            	detailImage.setImageBitmap(null);
            }
            else {                    
          	   // The star icon reflects the source's current favorite state each time the balloon
          	   // is filled.
          	   if (item.getSource().isFavorite())
          		   image.setImageResource(R.drawable.fav_selected);
          	   else
          		   image.setImageResource(R.drawable.fav_unselected);
				detailImage.setImageResource(R.drawable.navigation_item);
			}
            subtitle.setText(item.getSnippet());
     
            //choose FavoriteFavoritesOnClickListener or SourceFavoritesOnClickListener based on where marker is tapped
            if (H2HApplication.getInstance().type.equals("Favorites")  && !item.isNearby)
            	image.setOnClickListener(new FavoriteFavoritesOnClickListener(item));
            else
            	image.setOnClickListener(new SourceFavoritesOnClickListener(item));
            
            // These are overwritten on every fill, so they always describe the most recently
            // opened balloon.
            app.currentBalloon = parent;
            app.currentSource = item.getSource();
        }
        
        //called when a favorite is removed from the map
        public static class FavoriteFavoritesOnClickListener implements View.OnClickListener {
        	/**
        	 * The marker whose star was tapped; it is fixed when the listener is built in
        	 * setBalloonData.
        	 */
        	CustomOverlayItem item;
        	
        	public FavoriteFavoritesOnClickListener(CustomOverlayItem overlayItem) {
        		item = overlayItem;
        	}
        	
        	@Override
        	public void onClick(View v) {
       		    // This flips the favorite flag but always shows the unselected icon, because this
       		    // path goes on to remove the marker.
       		    item.getSource().toggleFavorite();
       			((ImageView) v).setImageResource(R.drawable.fav_unselected);

        		// Every overlay except CurrentLocationOverlay is cast to CustomItemizedOverlay, so
        		// the map must hold no other overlay type.
        		ArrayList<CustomItemizedOverlay> myItemizedOverlays = new ArrayList<CustomItemizedOverlay>();

        		for (int i = 0; i < MapInstance.mapView.getOverlays().size(); i++) {
					if (!(MapInstance.mapView.getOverlays().get(i) instanceof CurrentLocationOverlay))
						myItemizedOverlays.add((CustomItemizedOverlay) MapInstance.mapView.getOverlays().get(i));
        		}

           		boolean didFindItem = false;

        		// didFindItem stops the outer loop and break stops the inner one, so only the
        		// first overlay that holds the item is changed while its size is shrinking.
        		for (int i = 0; i < myItemizedOverlays.size() && !didFindItem; i++) {
        			CustomItemizedOverlay currentItemizedOverlay = myItemizedOverlays.get(i);

	        		for (int j = 0; j < currentItemizedOverlay.size(); j++) {
	        			
	        			 if (currentItemizedOverlay.getItem(j).equals(item)) {
	        		    	 // The open balloon is hidden first; removeOverlay then drops the item
	        		    	 // and repopulates the overlay.
	        		    	 currentItemizedOverlay.hideBalloon();
	        		    	 currentItemizedOverlay.removeOverlay(item);
	        		    	 // The map fragment's tag is "Map" plus the type, for example
	        		    	 // "MapFavorites"; if it is absent, only the overlay is updated.
	        		    	 Fragment mf = item.getFragmentActivity().getSupportFragmentManager().findFragmentByTag("Map" + app.type);
	        		    	 if (mf != null) 
	        		    		 ((MapFragment) mf).mSources.remove(item.getSource());
	        		    	 
			        		 // Forces the map to redraw without the removed marker.
			        		 MapInstance.mapView.invalidate();
			        		 didFindItem = true;
	        		    	 break;		        
	        			 }
	        		 }
        		}
			// This runs even when no overlay held the item, and it requires the source to be a
			// Favorite.
			RemovedFavorites.getInstance().favoriteRemoved((Favorite) item.getSource());
 		}        	
        }

        //toggles the favorite state of the tapped source and refreshes the matching list
        public class SourceFavoritesOnClickListener implements View.OnClickListener {
        	CustomOverlayItem item;
        	
        	public SourceFavoritesOnClickListener(CustomOverlayItem i) {
        		item = i;
        	}
        	
        	@SuppressWarnings("deprecation")
			@Override
        	public void onClick(View v) {
        		// The Flurry event is logged only when the toggle makes the source a favorite, not
        		// when it clears one.
        		item.getSource().toggleFavorite();
        		if (item.getSource().isFavorite()) {
            		FlurryAgent.logEvent("FAVORITE_MARKED");
        			((ImageView) v).setImageResource(R.drawable.fav_selected);
        		}
        		else
        			((ImageView) v).setImageResource(R.drawable.fav_unselected);

        		String tag = "";
       			// For type "Explore", if a fragment tagged "ExploreNearby" exists,
       			// "ListExploreNearby" is refreshed; otherwise "ListExplore" is.
       			Fragment mapList = item.getFragmentActivity().getSupportFragmentManager().findFragmentByTag(app.type + "Nearby");
       			if (mapList != null)
       				tag = "List" + app.type + "Nearby";
       			else
       				tag = "List" + app.type;

       			Fragment slf = item.getFragmentActivity().getSupportFragmentManager().findFragmentByTag(tag);
       			// notifyDataSetChanged makes the list redraw each row's favorite state; nothing is
       			// refreshed if no fragment has the tag.
       			if (slf != null) {
       				((ArrayAdapter<BaseSource>)((SourceListFragment)slf).getListAdapter()).notifyDataSetChanged();
       			}
        	}
        }
      }
