/*
 * Shows pins for a list of sources on one map view shared through MapInstance, which the fragment
 * adds into its own frame when its view is made and removes again when that view is destroyed.
 * onCreate reads the sources and saved map details from the arguments and picks the first centre
 * and zoom. onResume, and every later pan or zoom reported by MyMapChangeListener, calls mapSetup,
 * which cancels any running NewAddPinsTask and starts a fresh one. That task builds new overlays
 * off the main thread from the sources now on screen, and its onPostExecute swaps them in for
 * everything on the map. mMapDetails holds the last seen zoom and centre, which are compared on
 * each change and then overwritten, while mFocusedId carries the focused balloon's source from one
 * task run to the next.
 */
package com.garrivia.harvesttohand;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.maps.OnSingleTapListener;
import com.readystatesoftware.maps.TapControlledMapView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MapFragment extends SherlockFragment {
	
	private MapController mMapController;
	private CurrentLocationOverlay myLocationOverlay;
	/**
	 * checkForFavorites removes items from this very list, in place, on the task's worker thread.
	 */
	ArrayList<PartialBaseSource> mSources;
	CustomItemizedOverlay<CustomOverlayItem> itemizedOverlay;
	ArrayList<CustomItemizedOverlay<CustomOverlayItem>> list;
	/**
	 * Last zoom and centre in degrees, read and then overwritten each time onCreate or
	 * MyMapChangeListener checks whether the map moved.
	 */
	private MapListFragment.MapDetails mMapDetails;
	private TapControlledMapView mMapView;
	private ViewPager mViewPager;
	H2HApplication app = H2HApplication.getInstance();
	BaseSource currentSource;
	boolean isNearby;
	private SourceType mSourceType;
	/**
	 * Source id of the balloon that had focus, or -1 for none. onPreExecute records it, a tap away
	 * from any balloon resets it, and onPostExecute uses it to focus that balloon again.
	 */
	private long mFocusedId = -1;
	/**
	 * The pin task currently running, or null. mapSetup cancels it before starting another, and
	 * onPostExecute and onCancelled clear it.
	 */
	NewAddPinsTask myAddPinTask;
	TapControlledMapView.onChangeListener mChangeListener;
	
	public MapFragment() {
		
	}
	
	public static MapFragment newInstance(Bundle args, SourceType sourceType) {
		MapFragment f = new MapFragment();
		f.setArguments(args);
		// The source type goes into the field, not into the arguments bundle, so an instance the
		// system recreates from its arguments has it null.
		f.mSourceType = sourceType;
		return f;
	}

	public void reloadSources(ArrayList<PartialBaseSource> sources) {
		// ArrayList.clone makes a shallow copy, so removals from mSources such as
		// checkForFavorites makes leave the caller's list alone, though the source objects are
		// shared. New pins appear only at the next mapSetup.
		mSources = (ArrayList<PartialBaseSource>) sources.clone();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
    public void onStart() {
        super.onStart();
        
	}
	
	@Override 
	public void onResume() {
		super.onResume();
        // A new listener is made on each resume and set on the shared view after the old one is
        // cleared; onDestroyView clears it again.
        mChangeListener = new MyMapChangeListener();
		 MapInstance.mapView.setOnChangeListener(null);
		 MapInstance.mapView.setOnChangeListener(mChangeListener);
		 // Only sources on screen get pins, so the pins wait until the map has been laid out.
		 mMapView.post(new Runnable() {
			 public void run() {
				 mapSetup(MapInstance.mapView.getMapCenter(), null, MapInstance.mapView.getZoomLevel(), mMapDetails.mLastZoom);
			 }
		 });
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops location updates and any pin task while paused; a cancelled task never reaches
		// onPostExecute, so its overlays are dropped.
		myLocationOverlay.disableMyLocation();
		if (myAddPinTask != null) {
			myAddPinTask.cancel(true);
		}
		// The overlay list is walked under its own lock, the same lock the tap listener and the
		// pin task take.
		synchronized(mMapView.getOverlays()) {
			for (Overlay o : mMapView.getOverlays()) {
				if (o instanceof CustomItemizedOverlay) {
					((CustomItemizedOverlay<CustomOverlayItem> ) o).hideBalloon();
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		final Bundle args = getArguments();
		mSources = (ArrayList<PartialBaseSource>) args.getSerializable("sources");
		mMapDetails = (MapListFragment.MapDetails) args.getSerializable("mapDetails");
		mMapView = MapInstance.mapView;
		
        // set on a single tap listener, basically so we remove any overlay focus
        // if you tap anywhere besides the balloons
        mMapView.setOnSingleTapListener(new OnSingleTapListener() {
            
            @Override
            public boolean onSingleTap(MotionEvent e) {
            	synchronized(mMapView.getOverlays()) {
                    for (Overlay o : mMapView.getOverlays()) {
                        if (o instanceof CustomItemizedOverlay) {

                        	// Stops at the first CustomItemizedOverlay with no focused item,
                        	// clears mFocusedId so the next pin task will not refocus, and hides
                        	// that overlay's balloons. Returning true marks the tap as handled.
                        	OverlayItem overlayItem = ((CustomItemizedOverlay<CustomOverlayItem> ) o).getFocus();
                        	if (overlayItem == null) {
                        		mFocusedId = -1;
                        		((CustomItemizedOverlay<CustomOverlayItem> ) o).hideAllBalloons();
                        		break;
                        	}
                        }
                    }
            	}
                
                return true;
            }
        });
		
		if (mMapView != null) {
			mMapView.setBuiltInZoomControls(true);
			mMapView.setSatellite(false); //set to true if you wish to have map set to satellite
			List<Overlay> mapOverlays = mMapView.getOverlays();
			Drawable drawable = getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
			Drawable redMarker = getResources().getDrawable(R.drawable.marker_red);
			myLocationOverlay = new CurrentLocationOverlay(getActivity(), mMapView);
			mMapController = mMapView.getController();
			
			mMapView.getOverlays().add(myLocationOverlay);
			
			itemizedOverlay = new CustomItemizedOverlay<CustomOverlayItem>(drawable, mMapView);
			
			// A saved lat or lng of exactly 0 counts as no saved position. Degrees become
			// microdegrees for GeoPoint, e.g. 43.0731 becomes 43073100.
			if (mMapDetails != null && mMapDetails.lat != 0 && mMapDetails.lng != 0) {
				mMapView.getController().setCenter(new GeoPoint((int) (mMapDetails.lat * 1E6), (int) (mMapDetails.lng * 1E6)));
				mMapView.getController().setZoom(mMapDetails.zoomLevel);
				// isNearby and currentSource come from setIsNearbyAndCurrentSource, which must run
				// before onCreate to take effect here; currentSource must then be non-null.
				if (isNearby) {
					GeoPoint gp = new GeoPoint((int) (currentSource.getLatitude() * 1E6), (int) (currentSource.getLongitude() * 1E6));
					mMapView.getController().setCenter(gp);
					CustomOverlayItem overlayItem = new CustomOverlayItem(gp, currentSource.getDisplayName(), "", "");
			        // Bounds centred on the origin put the marker's middle on the point: a 40x60
			        // drawable gets (-20,-30,20,30).
			        int w = redMarker.getIntrinsicWidth();
			        int h = redMarker.getIntrinsicHeight();
			        redMarker.setBounds(-w/2, -h/2, w/2, h/2);
			        overlayItem.setMarker(redMarker);
			        itemizedOverlay.addOverlay(overlayItem);
				}			
			} else {
				mMapController.setZoom(12); // Zoom 1 is world view
				if (isNearby) {
					GeoPoint gp = new GeoPoint((int) (currentSource.getLatitude() * 1E6), (int) (currentSource.getLongitude() * 1E6));
					mMapView.getController().setCenter(gp);
					CustomOverlayItem overlayItem = new CustomOverlayItem(gp, currentSource.getDisplayName(), "", "");
			        int w = redMarker.getIntrinsicWidth();
			        int h = redMarker.getIntrinsicHeight();
			        redMarker.setBounds(-w/2, -h/2, w/2, h/2);
			        overlayItem.setMarker(redMarker);
			        itemizedOverlay.addOverlay(overlayItem);
				} else {
					// Asks the application for a fix only when it has none; if there is still
					// none, the map keeps its centre.
					if (app.myCurrentGeoPoint == null) {
						app.updateLocation();
					}
					if (app.myCurrentGeoPoint != null) {
						mMapView.getController().setCenter(app.myCurrentGeoPoint);
					}
				}
			}
			
			
			mapOverlays.add(itemizedOverlay);
			
			itemizedOverlay.populateNow();

			// The centre is turned back into degrees to compare with the saved values. Any
			// difference, in zoom or by a single microdegree, starts a pin task, and the mapSetup
			// that onResume posts later cancels it and starts another.
			GeoPoint gp = MapInstance.mapView.getMapCenter();
			double lastLat = gp.getLatitudeE6() / 1e6;
			double lastLng = gp.getLongitudeE6() / 1e6;

			if (mMapDetails.mLastZoom !=  MapInstance.mapView.getZoomLevel() ||
			mMapDetails.lastLat != lastLat || mMapDetails.lastLng !=  lastLng) {

			// only if the map has been zoomed or moved, do we reset the pins

				mapSetup(MapInstance.mapView.getMapCenter(), new GeoPoint((int)(lastLat * 1e6), (int)(lastLng * 1e6)), MapInstance.mapView.getZoomLevel(), mMapDetails.mLastZoom);
			}
			
			// Stored so the next change is measured from this state.
			mMapDetails.mLastZoom = MapInstance.mapView.getZoomLevel();
			mMapDetails.lastLat = lastLat;
			mMapDetails.lastLng = lastLng;
			
		}		
	}
	
	/**
	 * Has to be called before onCreate and before any pin task. When val is true, source must not
	 * be null, because both read its coordinates.
	 */
	void setIsNearbyAndCurrentSource(boolean val, BaseSource source) {
		isNearby = val;
        currentSource = source;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.map, container, false);
		FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.frame);
		// addView throws if the shared map view still has another parent, so any earlier host must
		// have detached it first (onDestroyView below, or MapListFragment's cleanup).
		frameLayout.addView(MapInstance.mapView);
		setHasOptionsMenu(true);
		// Child 0 of the map view is a RelativeLayout whose first child is the current-location
		// button; onPostExecute uses the same layout for the zoom banner as its second child.
		RelativeLayout myView = (RelativeLayout) MapInstance.mapView.getChildAt(0);
		ImageView currLocationButton = (ImageView) myView.getChildAt(0);
		
		currLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Refreshes the location and, if one is known, animates there at zoom 12;
				// otherwise a toast reports that none was found.
				app.updateLocation();
				if (app.myCurrentGeoPoint != null) {
					mMapView.getController().animateTo(app.myCurrentGeoPoint);
					mMapController.setZoom(12); // Zoom 1 is world view
				} else if (app.myCurrentGeoPoint != null) {
					mMapView.getController().animateTo(app.myCurrentGeoPoint);
					mMapController.setZoom(12); // Zoom 1 is world view
				} else {
					Toast.makeText(getActivity(), "Current location could not be found", Toast.LENGTH_SHORT).show();
				}
			}
		}); 
		
		return view;
	}

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// The items come from a menu inflated elsewhere, so each is looked up and changed only if
    	// present.
    	if (menu.findItem(R.id.email) != null) {
    		menu.findItem(R.id.email).setVisible(false);
    	}
    	if (menu.findItem(R.id.route) != null) {
    		menu.findItem(R.id.route).setVisible(false);
    	}
    	if (menu.findItem(R.id.flip) != null) {
    		menu.findItem(R.id.flip).setTitle("List");
    	}
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops references to the sources and overlays; the map view itself lives on in
		// MapInstance.
		mSources = null;
		list = null;
		itemizedOverlay = null;

	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching the listener and cancelling the task keep map changes and late results from
		// reaching this fragment after its view is gone.
		MapInstance.mapView.setOnChangeListener(null);
		if (myAddPinTask != null) {
			myAddPinTask.cancel(true);
		}
		// Gives the shared map view back, so a new view of this or another fragment can add it.
		((ViewGroup) getView().findViewById(R.id.frame)).removeView(MapInstance.mapView);
	}
	
	/**
	 * Receives pan and zoom changes of the shared map view and starts a pin task whenever the
	 * centre or zoom differs from what mMapDetails last recorded.
	 */
	private class MyMapChangeListener implements TapControlledMapView.onChangeListener {
		@Override
		public void onChange(MapView mapView, GeoPoint newCenter, GeoPoint oldCenter,
				int newZoom, int oldZoom) {
			// This reads the view's current centre and zoom instead of the callback arguments.
			// Both are stored for the next comparison.
			GeoPoint gp = MapInstance.mapView.getMapCenter();
			double lastLat = gp.getLatitudeE6() / 1e6;
			double lastLng = gp.getLongitudeE6() / 1e6;
			
			// Because the saved values are replaced after every callback, a burst of moves starts
			// a task each time, and each new task cancels the one before it in mapSetup.
			if (mMapDetails.mLastZoom != MapInstance.mapView.getZoomLevel() || 
			mMapDetails.lastLat != lastLat || mMapDetails.lastLng != lastLng) {
				// if we zoom, or move the map position at all
				mapSetup(MapInstance.mapView.getMapCenter(), new GeoPoint((int)(lastLat * 1e6), (int)(lastLng * 1e6)), MapInstance.mapView.getZoomLevel(), mMapDetails.mLastZoom);
			}
			mMapDetails.mLastZoom = MapInstance.mapView.getZoomLevel();
			mMapDetails.lastLat = lastLat;
			mMapDetails.lastLng = lastLng;

		}
	}
	
    /**
     * Projects the point to screen pixels with the map's current projection and tests it against
     * the view's drawing rectangle, so only points that land on screen pass.
     */
    private boolean isCurrentLocationVisible(double lat, double lng) {
      
        Rect currentMapBoundsRect = new Rect();     
        Point currentDevicePosition = new Point();   
        
        GeoPoint deviceLocation = new GeoPoint((int) (lat*1e6), (int) (lng*1e6));     
        mMapView.getProjection().toPixels(deviceLocation, currentDevicePosition);     
        mMapView.getDrawingRect(currentMapBoundsRect);
        
        return currentMapBoundsRect.contains(currentDevicePosition.x,currentDevicePosition.y);
    }
    
    
    /**
     * Same test as isCurrentLocationVisible, but against the drawing rectangle inset by 100 pixels
     * on each side: for a 480x800 view the point must fall within x 100..380 and y 100..700.
     */
    private boolean isCurrentLocationInRect(double lat, double lng) {
        
        Rect currentMapBoundsRect = new Rect();     
        Point currentDevicePosition = new Point();   
        
        GeoPoint deviceLocation = new GeoPoint((int) (lat*1e6), (int) (lng*1e6));     
        mMapView.getProjection().toPixels(deviceLocation, currentDevicePosition);     
        mMapView.getDrawingRect(currentMapBoundsRect);
        
        Rect smallRect = new Rect();
        smallRect.set(currentMapBoundsRect.left + 100, currentMapBoundsRect.top + 100, 
        		currentMapBoundsRect.right - 100, currentMapBoundsRect.bottom - 100);
        return smallRect.contains(currentDevicePosition.x,currentDevicePosition.y);
    }
    
    
    /**
     * Removes every non-favourite from mSources in place, so the list stays filtered for later
     * task runs as well.
     */
    private void checkForFavorites() {
        Iterator<PartialBaseSource> iterator = mSources.iterator();

		while (iterator.hasNext()) {
		    PartialBaseSource source = iterator.next();
		    
		    if (!source.isFavorite()) {
		    	iterator.remove();
		    }
		}
    }
    
    private boolean isClose(double lat, double lng, CustomItemizedOverlay<CustomOverlayItem> 
    myItemizedOverlay) {
    	boolean isClose = false;
    	double dist = 0;
    	
    	// Picks a search distance by zoom level, from 500 at zoom 2 down to 50 at zoom 7; any
    	// other zoom leaves dist at 0.
    	switch (mMapView.getZoomLevel()) {
    	case 2:
    		dist = 500.0;
    		break;
    	case 3:
    		dist = 250.0;
    		break;
    	case 4:
    		dist = 150.0;
    		break;
    	case 5:
    		dist = 100.0;
    		break;
    	case 6:
    		dist = 75.0;
    		break;
    	case 7:
    		dist = 50.0;
    		break;
    	default:
    		break;
    	}
		// Builds a box of half-height latDelta and half-width lonDelta around each existing pin,
		// with the longitude span worked out at the candidate's latitude, and returns true at the
		// first box that holds the candidate.
		for (int i = 0; i<myItemizedOverlay.size(); i++) {

	    	double currentLat = ((CustomOverlayItem) myItemizedOverlay.getItem(i)).getSource().getLatitude();
	    	double currentLng = ((CustomOverlayItem) myItemizedOverlay.getItem(i)).getSource().getLongitude();

	    	double latDelta = MathHelper.getLatDeltaForMiles(dist);
	    	double lonDelta = MathHelper.getLngDeltaForMiles(dist, lat);

	    	double minLng = (currentLng - lonDelta);
	    	double maxLng = (currentLng + lonDelta);
	    	double minLat = (currentLat - latDelta);
	    	double maxLat = (currentLat + latDelta);

	    	if ((lng >= minLng && lng <= maxLng) && (lat >= minLat && lat <= maxLat)) {
	    		isClose = true;
	    		break;
	    	}
		}
    	return isClose;
    }
    
    
    /**
     * Rebuilds all map overlays. onPreExecute notes the focused source, doInBackground gathers
     * overlays into addOverlayList, and onPostExecute puts them on the map in place of what was
     * there. A cancelled task never reaches onPostExecute, so only a run that is not cancelled
     * changes the map.
     */
    public class NewAddPinsTask extends AsyncTask<Void, Void, Void> {
    	
        ArrayList<Overlay> addOverlayList;
        private boolean showZoomlevelView;
        /**
         * Index within its batch overlay that the pin for MapInstance.openId gets, or -1 if that
         * source got no pin.
         */
        private int openIndex = -1;
        
        /**
         * Clearing the reference means no pin task is running, the same as at the end of
         * onPostExecute. A newer task that has taken the field since keeps it.
         */
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	if (myAddPinTask == this) {
        		myAddPinTask = null;
        	}
        }
        
		@Override
		protected Void doInBackground(Void... list) {
			addOverlayList = new ArrayList<Overlay>();

	        // In Favorites mode, except for a nearby view, non-favourites are removed from
	        // mSources before any pins are made.
	        if (app.type.equals("Favorites") && !isNearby) {
	        	checkForFavorites();
	        }
	        
	        // Cancellation is checked between stages and on every loop pass; a cancelled run
	        // returns early and its list is discarded.
	        if (isCancelled()) {
	        	return null;
	        }
	        
			// The current position gets its own one-item overlay, placed first in the list.
			if (app.myCurrentGeoPoint != null) {
				CustomOverlayItem currentItem = new CustomOverlayItem(app.myCurrentGeoPoint, "Current Location", "", "");
				Drawable currentLocationMarker = getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
				CustomItemizedOverlay<CustomOverlayItem> currentLocOverlay = new CustomItemizedOverlay<CustomOverlayItem>(currentLocationMarker, mMapView);
				currentLocOverlay.addOverlay(currentItem);
				addOverlayList.add(currentLocOverlay);
			}

			if (isCancelled()) {
				return null;
			}
			
        
	        // The nearby source gets its own one-item overlay with the red marker, after the
	        // current position.
	        if (isNearby) {
				Drawable redMarker = getResources().getDrawable(R.drawable.marker_red);
	            GeoPoint gp = new GeoPoint((int) (currentSource.getLatitude() * 1E6), (int) (currentSource.getLongitude() * 1E6));
	            CustomOverlayItem overlayItem = new CustomOverlayItem(gp, currentSource.getDisplayName(), "", "");
	            CustomItemizedOverlay<CustomOverlayItem> nearbyOverlay = new CustomItemizedOverlay<CustomOverlayItem>(redMarker, mMapView);
	            nearbyOverlay.addOverlay(overlayItem);
	            addOverlayList.add(nearbyOverlay);
	        }
	        
	        if (isCancelled()) {
	        	return null;
	        }
	        
	        
			// Green is the default marker of each batch overlay; event pins use the one purple
			// drawable, which all of them share.
			Drawable defaultGreenMarker = getResources().getDrawable(R.drawable.marker_green);
			Drawable purpleMarker = getResources().getDrawable(R.drawable.marker_purple);
			CustomItemizedOverlay<CustomOverlayItem> activeItemizedOverlay = new CustomItemizedOverlay<CustomOverlayItem>(defaultGreenMarker, mMapView);
			int itemsAdded = 0;
			boolean isTooClose = false;
						
			// Only sources inside the visible map rectangle get pins.
			for (int i = 0; i<mSources.size() && !isCancelled(); i++) {
				PartialBaseSource item = mSources.get(i);
				float lat = (float) item.getLatitude();
				float lng = (float) item.getLongitude();

				if (isCurrentLocationVisible(lat, lng)) {
					// Up to 51 pins are placed at zooms 6 and 7, up to 21 at 4 and 5, and up to 5
					// at 3 or below. The next visible source past the limit ends the run, keeping
					// what was built, and in these bands a source close to an existing pin is
					// skipped and not counted. Above zoom 7 there is no limit and no closeness
					// check.
					if (mMapView.getZoomLevel() <= 7 && mMapView.getZoomLevel() > 5) {
						if (itemsAdded < 51) {
							if (isClose(lat, lng, activeItemizedOverlay)) {
								isTooClose = true;
							}
						} else {
							showZoomlevelView = true;
							return null;
						}
					} else if (mMapView.getZoomLevel() <= 5 && mMapView.getZoomLevel() > 3) {
						if (itemsAdded < 21) {
							if (isClose(lat, lng, activeItemizedOverlay)) {
								isTooClose = true;
							} 
						} else {
							showZoomlevelView = true;
							return null;
						}
					} else if (mMapView.getZoomLevel() <= 3) {
						if (itemsAdded < 5) {
							if (isClose(lat, lng, activeItemizedOverlay)) {
								isTooClose = true;
							}
						} else {
							showZoomlevelView = true;
							return null;
						}
					}

				if (!isTooClose) {
					GeoPoint gp = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
					String name = item.getDisplayName();
					String subtitle = "";
					boolean isEvent = false;

					// Type "E" marks an event. Its start and end are millisecond times for Date;
					// an end of 0 gives only the start date as subtitle, otherwise the subtitle is
					// start-end.
					if (item.getSourceType().equals("E")) {
						isEvent = true;
						Date startDate = new Date(item.getStartDate());
						Date endDate = new Date(item.getEndDate());

						if (item.getEndDate() != 0) {
							subtitle = DateFormat.format("MM/dd/yyyy", startDate) + "-" +	DateFormat.format("MM/dd/yyyy", endDate);
						} else {
							subtitle = DateFormat.format("MM/dd/yyyy", startDate).toString();
						}
					}

					CustomOverlayItem overlayItem = new CustomOverlayItem(gp, name, subtitle, "image");
					overlayItem.setSource(item);
					overlayItem.setIsNearby(isNearby);
					overlayItem.setFragmentActivity(getActivity());

					if (isEvent) {
						int w = purpleMarker.getIntrinsicWidth();
						int h = purpleMarker.getIntrinsicHeight();
						purpleMarker.setBounds(-w/2, -h/2, w/2, h/2);
						overlayItem.setMarker(purpleMarker);
					}

					// A batch overlay holds at most 50 pins; when one is full, a new one is
					// started with the same default marker.
					if (activeItemizedOverlay.size() >49) {
						addOverlayList.add(activeItemizedOverlay);
						activeItemizedOverlay = new CustomItemizedOverlay<CustomOverlayItem>(defaultGreenMarker, mMapView);
					}
					
					// The size before adding is the index this pin will have in its batch overlay,
					// which onPostExecute checks against mFocusedId.
					if (MapInstance.openId > 0 && item.getId() == MapInstance.openId) {
						openIndex = activeItemizedOverlay.size();
					}
					
					activeItemizedOverlay.addOverlay(overlayItem);
					itemsAdded++;
				}
				
				// Reset for each source, so one close source does not block the next.
				isTooClose = false;

				// The active batch joins the list once it has a pin; the contains check keeps it
				// from being added again on later passes.
				if (activeItemizedOverlay.size() >0 && !addOverlayList.contains(activeItemizedOverlay)) {
					addOverlayList.add(activeItemizedOverlay);
				}
			}
			}
			
			return null;
		}
		
	    @Override
		protected void onPreExecute() {
	        super.onPreExecute();
	        // remember which source's balloon currently has focus
			synchronized(mMapView.getOverlays()) {
				// Stops at the first focused item that has a source; if none is focused,
				// mFocusedId keeps its earlier value.
				for (Overlay anItem : mMapView.getOverlays()) {
					OverlayItem overlayItem = null;
					if (anItem instanceof CustomItemizedOverlay) {
						overlayItem = ((CustomItemizedOverlay<CustomOverlayItem> ) anItem).getFocus();
						if (overlayItem != null && overlayItem instanceof CustomOverlayItem)  {
							PartialBaseSource temp = ((CustomOverlayItem)overlayItem).getSource();
							if (temp != null) {
								mFocusedId = temp.getId();
								break;
							}
						}
					}
				}
			}
	    }

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			synchronized(mMapView.getOverlays()) {
				for (Overlay anItem : mMapView.getOverlays()) {
					if (anItem instanceof CustomItemizedOverlay) {
						((CustomItemizedOverlay<CustomOverlayItem> ) anItem).hideBalloon();
					}
				}
			}
			// Every overlay on the map, including the ones onCreate added, is replaced by the new
			// list, and the map is redrawn.
			mMapView.getOverlays().clear();
			mMapView.getOverlays().addAll(addOverlayList);
			mMapView.invalidate();
			// Refocuses only when a balloon was focused and the openId pin was placed. Each
			// overlay with an item at openIndex is checked, and focus is set where that item's
			// source id equals mFocusedId.
			if (mFocusedId >= 0 && openIndex >= 0) {
	        	// need to refocus this balloon
	        	synchronized(mMapView.getOverlays()) {
			        	for (Overlay o : mMapView.getOverlays()) {
			        		if (o instanceof CustomItemizedOverlay && ((CustomItemizedOverlay<CustomOverlayItem> ) o).size()>openIndex) {
			        			OverlayItem item = ((CustomItemizedOverlay<CustomOverlayItem> ) o).getItem(openIndex);
			        			if (item instanceof CustomOverlayItem) {
			        				PartialBaseSource temp = ((CustomOverlayItem)item).getSource();
			        				if (temp != null) {
			        					if (temp.getId() == mFocusedId) {
			        						((CustomItemizedOverlay<CustomOverlayItem> ) o).setFocus((CustomOverlayItem) item);
			        					}
			        				}
			        			}
			        		}
			        	}
	        	}
	        }
			
			// At this point the banner depends only on the zoom level: at 7 or below, the header
			// background and a "Zoom in for more..." text are shown.
			if (MapInstance.mapView.getZoomLevel() <= 7) {
				showZoomlevelView = true;
			} else {
				showZoomlevelView = false;
			}
			
			RelativeLayout myView = (RelativeLayout) MapInstance.mapView.getChildAt(0);
			
			if (showZoomlevelView) {
		
				Drawable drawable = getActivity().getResources().getDrawable(android.R.drawable.dark_header);
				myView.setBackgroundDrawable(drawable);
				// The text is added only while the layout holds just the location button, so
				// repeated runs do not stack labels. Above zoom 7 the second child is removed and
				// the background cleared.
				if (myView.getChildCount() < 2) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = 100;
					params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
					TextView tv= new TextView(getActivity());
					tv.setText("Zoom in for more...");
					tv.setTextSize(20);
					myView.addView(tv, params);
				}
				
	        } else {
				if (myView.getChildCount() >1) {
						myView.removeViewAt(1);
						myView.setBackgroundDrawable(null);
				}	       
	        }
			// Marks that no pin task is running.
			myAddPinTask = null;
			
		}
	}
    
    /**
     * For each removed favourite, finds its pin among the item overlays, hides that overlay's
     * balloon, removes the pin, removes the favourite from mSources and redraws; the search ends
     * at the first matching pin.
     */
    public void updateRemovedFavorites(ArrayList<Favorite> favorites) {
		for (int i = 0; i<favorites.size(); i++) {
			Favorite favorite = favorites.get(i);
			ArrayList<CustomItemizedOverlay> myItemizedOverlays = new ArrayList<CustomItemizedOverlay>();
			for (int j = 0; j< MapInstance.mapView.getOverlays().size(); j++) {
				// Every overlay other than CurrentLocationOverlay is cast to
				// CustomItemizedOverlay, which holds for the overlays this fragment adds.
				if (!(MapInstance.mapView.getOverlays().get(j) instanceof CurrentLocationOverlay)) {
					myItemizedOverlays.add( (CustomItemizedOverlay) MapInstance.mapView.getOverlays().get(j));
				}
			}
	
			boolean didFindItem = false;
	
			for (int inc = 0 ; inc <myItemizedOverlays.size() && !didFindItem; inc++) {
				CustomItemizedOverlay currentItemizedOverlay = myItemizedOverlays.get(inc);
				for (int i2  = 0; i2 < currentItemizedOverlay.size(); i2++) {
					CustomOverlayItem customItem = (CustomOverlayItem) currentItemizedOverlay.getItem(i2);
					if (customItem.getSource() != null) {
						if (customItem.getSource().getId() == favorite.getId()) {
							currentItemizedOverlay.hideBalloon();
							currentItemizedOverlay.removeOverlay(customItem);
							mSources.remove(favorite);
							MapInstance.mapView.invalidate();
							didFindItem = true;
							break;
						}
					}
				}
			}
		}
    }
    
    /**
     * The running task is cancelled before the field is replaced, so the old task's onCancelled
     * finds a different task in myAddPinTask and leaves it, and the field holds at most one task
     * at a time.
     */
    private void mapSetup(GeoPoint newCenter, GeoPoint oldCenter, int newZoom, int oldZoom) {
    	
    	if (myAddPinTask != null) {
    		myAddPinTask.cancel(true);
    	}
    	myAddPinTask = new NewAddPinsTask();
    	myAddPinTask.execute();
    }
}
