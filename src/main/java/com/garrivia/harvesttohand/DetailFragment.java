/*
 * Shows the full record of one source. onCreate reads the partial source and nearby flag from the
 * arguments and loads the full BaseSource by id from H2HDataProvider, and onCreateView fills the
 * detail layout from that record, so mSource is set before setDetail, setupEmailData or makeUrl
 * use it. The options menu offers directions in Google Maps, sharing by email, and a nearby list,
 * whose entry is hidden when the view is already a nearby one. The shared app type decides where
 * the source is loaded from, how the email body is composed, and which fragment list a new nearby
 * fragment joins.
 */
package com.garrivia.harvesttohand;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garrivia.harvesttohand.data.H2HDataProvider;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;

import java.util.Date;

/**
 * 
 * Fragment that will display details about a Source
 *
 */
public class DetailFragment extends SherlockFragment {
    boolean mIsNearby;
    /**
     * The full record loaded in onCreate; every view and action in this fragment reads from it.
     */
    private BaseSource mSource;
    H2HApplication app = H2HApplication.getInstance();

     //creator, used in other classes to create the fragment and save arguments
     public static DetailFragment newInstance(Bundle args) {
         DetailFragment fragment = new DetailFragment();
         fragment.setArguments(args);
         return fragment;
     }
     
     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setHasOptionsMenu(true);
         Bundle arguments = getArguments();

         // These keys match the ones onBalloonTap writes; the arguments must be set, or this line
         // throws.
         PartialBaseSource partialSource = (PartialBaseSource) arguments.getSerializable("source");
         boolean isNearby = arguments.getBoolean("isNearby");
         
         // Only in the Favorites view, and only for Favorite instances, is the record loaded
         // through getFavorite; every other case uses getSource.
         if (app.type.equals("Favorites")) {
        	 if (partialSource instanceof Favorite) {
        		 mSource = H2HDataProvider.getInstance(getActivity()).getFavorite(partialSource.getId());
        	 }
        	 else {
        		 mSource = H2HDataProvider.getInstance(getActivity()).getSource(partialSource.getId());
        	}
         }
         else {
        	 mSource = H2HDataProvider.getInstance(getActivity()).getSource(partialSource.getId());
         }
         
         mIsNearby = isNearby;
     }
     
     public void setIsNearby(boolean val) {
    	 mIsNearby = val;
     }
     
     @Override
     public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
     }
     
     @Override
     public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	 // Each menu item is checked for null because the menu may not contain it; flip is always
    	 // hidden here.
    	 if (menu.findItem(R.id.email) != null)
    		 menu.findItem(R.id.email).setVisible(true);
    	 if (menu.findItem(R.id.route) != null)
    		 menu.findItem(R.id.route).setVisible(true);
    	 if (menu.findItem(R.id.flip) != null)
    		 menu.findItem(R.id.flip).setVisible(false);
    	 
    	 // The nearby entry is shown only when this detail is not already part of a nearby view,
    	 // which stops nearby lists from nesting.
    	 if (!mIsNearby) {
    		 if (menu.findItem(R.id.nearby) != null)
        		 menu.findItem(R.id.nearby).setVisible(true);
    	 }
    	 else if (menu.findItem(R.id.nearby) != null)
    		 menu.findItem(R.id.nearby).setVisible(false);
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
    	 // Stays true for route, email and nearby; any other item is passed to the superclass.
    	 boolean consumed = true;
         // Handle item selection
         switch (item.getItemId()) {
             case R.id.route:
            	 FlurryAgent.logEvent("MAP_ROUTE_SELECTED");
            	    // start a navigation route to the selected map coordinates
            		Uri uri = Uri.parse(makeUrl());
           			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
           			// The intent names the Google Maps activity directly instead of letting the
           			// system choose a handler.
           			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
           			startActivity(intent);
            	break;
             case R.id.email:
            	 FlurryAgent.logEvent("EMAIL_SELECTED");
            	 setupEmailData();
            	 break;
             case R.id.nearby:
            	 FlurryAgent.logEvent("VIEW_NEARBY_SELECTED");
            	
            	 //show NearbyMapListFragment and add it to the FragmentActivity stack
                 Fragment nearbyFragment = NearbyMapListFragment.newInstance(mSource);
           		 // The tag is the type plus "Nearby", for example "EventsNearby", which is the tag
           		 // SourceFavoritesOnClickListener looks for when it picks which list to refresh.
           		 FragmentAddToStack.addFragmentToStack(getActivity(), nearbyFragment, app.type + "Nearby");
           		 if (app.type.equals("Explore"))
           			app.myFragments.add(nearbyFragment);
           		 else if (app.type.equals("Events"))
             			app.myEventFragments.add(nearbyFragment);
           		 else if (app.type.equals("Favorites"))
             			app.myFavoriteFragments.add(nearbyFragment);
            	 break;
      		default:
      			consumed = super.onOptionsItemSelected(item);
      			break;
         }
         return consumed;
     }

    //returns a formatted address
    private String getFormattedLocation(BaseSource source) {
    	// With address1 "1 Main", city "Town", state "ST" and zip "12345", the result is "1
    	// Main\nTown, ST 12345". If state is empty, the location is reset to the city alone, so
    	// the result is "Town 12345".
    	String address = "";
    	if (source.getAddress1().length() > 0)
    		address = source.getAddress1() + "\n";

    	if (source.getAddress2().length() > 0)
    		address += source.getAddress2() + "\n";

    	String location = "";

    	if (source.getCity().length() > 0)
    		location = source.getCity() + ", ";

    	if (source.getState().length() > 0)
    		location +=  source.getState();
    	else
    		location =  source.getCity();

    	if (source.getZip().length() > 0)
    		location += " " + source.getZip();

    	location = address + location;

    	return location;
    }

 	private String getFormattedDates(BaseSource source) {
 		// The stored values are epoch milliseconds, and an end date of 0 means the source has a
 		// single date.
 		Date startDate = new java.sql.Date(source.getStartDate());
 		String datesString;

 		if (source.getEndDate()!= 0) {
 			Date endDate = new java.sql.Date(source.getEndDate());
 			datesString = DateFormat.format("MM/dd/yyyy", startDate).toString() + " - " + DateFormat.format("MM/dd/yyyy", endDate).toString();
 		}
 		else
 			datesString = DateFormat.format("MM/dd/yyyy", startDate).toString();

 		return datesString;
 	}

    private void setupEmailData() {
  	   final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
  	   emailIntent.setType("text/plain");
  	   emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
  			   "Harvest to Hand");
  	   String body = "Check this out. I'm thinking of going here. I found it using Harvest to Hand for Android.\n\n";
  	   // Events, and events among the Favorites, use the event name and dates. Other sources use
  	   // the plain name.
  	   if (app.type.equals("Events") ||
  			   app.type.equals("Favorites") && mSource.getSourceType().equals("E")) {
  		   // This branch runs for the Events type, or for Favorites whose source type is "E",
  		   // because && binds tighter than ||.
  		   body += mSource.getEventName() + "\n" + getFormattedDates(mSource) + "\n" + getFormattedLocation(mSource);
  	   } else {
  		   body += mSource.getName() + "\n" + getFormattedLocation(mSource);
  	   }

  	   // The description is added after a blank line, and only when it is not empty.
  	   if (mSource.getDescription().length() > 0)
  		   body += "\n\n" + mSource.getDescription();

  	   emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
  	   // The chooser lets the user pick which app sends the plain-text message.
  	   getActivity().startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }
     
     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
    	 // attachToRoot is false because the fragment manager adds the returned view to the
    	 // container.
    	 View view = inflater.inflate(R.layout.explore_detail, container, false);

    	 setDetail(view);    
    	 FlurryAgent.logEvent("DETAILS_VIEWED");
         return view;
     }
     
     private void setDetail(View rootView) {
    	 TextView label = (TextView) rootView.findViewById(R.id.detailLabel);
    	 label.setText("Details");
    	 
    	 TextView text = (TextView) rootView.findViewById(R.id.detailText);
    	 // getDisplayName supplies the heading, whatever the source type is.
    	 text.setText(mSource.getDisplayName());
    	 
    	 TextView text2 = (TextView) rootView.findViewById(R.id.detailText2);
    	 // The date text is filled for the Events view or for type "E" sources; its visibility is
    	 // decided separately below.
    	 if (app.type.equals("Events") || mSource.getSourceType().equals("E")) {
    		 Date startDate = new java.sql.Date(mSource.getStartDate());

    		 if (mSource.getEndDate() != 0) {
    			 Date endDate = new java.sql.Date(mSource.getEndDate());
    			 text2.setText(DateFormat.format("MM/dd/yyyy", startDate).toString() + " - " 
     					+ DateFormat.format("MM/dd/yyyy", endDate).toString());
    		 }
    		 else
    			 text2.setText(DateFormat.format("MM/dd/yyyy", startDate).toString());
    	 }
    		 
    	 // Visible whenever there is a start date, so a single-date event shows its one date.
    	 if (mSource.getStartDate() != 0)
    		 text2.setVisibility(View.VISIBLE);
    	 else
    		 text2.setVisibility(View.GONE);
    	 
    	 TextView text3 = (TextView) rootView.findViewById(R.id.detailText3);
    	 text3.setText(mSource.getDescription());
    	 
    	 if (mSource.getDescription().length() > 0)
    		 text3.setVisibility(View.VISIBLE);
    	 else
    		 text3.setVisibility(View.GONE);
    	 
    	 TextView locationLabel = (TextView) rootView.findViewById(R.id.locationLabel);
    	 locationLabel.setText("Location");
    	 
    	 TextView locationText1 = (TextView) rootView.findViewById(R.id.locationText1);
    	 TextView locationText2 = (TextView) rootView.findViewById(R.id.locationText2);
    	 TextView locationText3 = (TextView) rootView.findViewById(R.id.locationText3);
    	 TextView locationText4 = (TextView) rootView.findViewById(R.id.locationText4);
    	 
    	 // The venue name gets its own line only for events whose event name differs from it,
    	 // ignoring case.
    	 if (mSource.getSourceType().equals("E") && !mSource.getEventName().equalsIgnoreCase(mSource.getName())) {
        	 locationText1.setText(mSource.getName());
        	 locationText1.setVisibility(View.VISIBLE);
    	 } else
    		 locationText1.setVisibility(View.GONE);
    	 
    	 if (mSource.getAddress1().length() > 0) {
    		 locationText2.setText(mSource.getAddress1());
    		 locationText2.setVisibility(View.VISIBLE);
    	 }
    	 else
    		 locationText2.setVisibility(View.GONE);
    	 
    	 if (mSource.getAddress2().length() > 0) {
    		 locationText3.setText(mSource.getAddress2());
    		 locationText3.setVisibility(View.VISIBLE);
    	 } else
    		 locationText3.setVisibility(View.GONE);
    	 
    	 String city = mSource.getCity();
    	 String state = mSource.getState();
    	 String zip = mSource.getZip();

    	 // Each separator is added only when text comes before it. With city "", state "ST" and
    	 // zip "12345", the result is "ST 12345"; with all three set, it is "Town, ST 12345".
    	 String cityStateZip = new String();

		 if (city.length() > 0)
			 cityStateZip += city;

		 if (state.length() > 0) {

			 if (cityStateZip.length() > 0)
				 cityStateZip += ", " + state;
			 else
				 cityStateZip += state;
		 }

		 if (zip.length() > 0) {
			 if (cityStateZip.length() > 0)
				 cityStateZip += " " + zip;
			 else
				 cityStateZip += zip;
		 }

		 if (cityStateZip.length() > 0) {
			 locationText4.setText(cityStateZip);
			 locationText4.setVisibility(View.VISIBLE);
		 } else
    		 locationText4.setVisibility(View.GONE);
    	 
    	 TextView contactLabel = (TextView) rootView.findViewById(R.id.contactLabel);
    	 contactLabel.setText("Contact");
    	 
    	 TextView contactURLText = (TextView) rootView.findViewById(R.id.contactURL);
    	 contactURLText.setText(mSource.getUrl());
    	 // Linkify runs after setText, so the URLs, emails and phone numbers in the text become
    	 // tappable.
    	 Linkify.addLinks(contactURLText, Linkify.ALL);
    	 if (mSource.getUrl().length() > 0)
			 contactURLText.setVisibility(View.VISIBLE);
    	 else
    		 contactURLText.setVisibility(View.GONE);
    	 
    	 TextView contactNameText = (TextView) rootView.findViewById(R.id.contactName);
    	 contactNameText.setText(mSource.getContactName());
    	 if (mSource.getContactName().length() > 0)
    		 contactNameText.setVisibility(View.VISIBLE);
    	 else
    		 contactNameText.setVisibility(View.GONE);
    	 
    	 TextView contactEmailText = (TextView) rootView.findViewById(R.id.contactEmail);
    	 contactEmailText.setText(mSource.getContactEmail());
    	 if (mSource.getContactEmail().length() > 0)
    		 contactEmailText.setVisibility(View.VISIBLE);
    	 else
    		 contactEmailText.setVisibility(View.GONE);
    	 
    	 TextView contactPhoneText = (TextView) rootView.findViewById(R.id.contactPhone);
    	 contactPhoneText.setText(mSource.getContactPhone());
    	 if (mSource.getContactPhone().length() > 0)
    		 contactPhoneText.setVisibility(View.VISIBLE);
    	 else
    		 contactPhoneText.setVisibility(View.GONE);
    	 
    	 // The Contact heading is hidden when all four contact fields are empty.
    	 if (mSource.getContactEmail().length() > 0 || mSource.getUrl().length() > 0 ||
    			 mSource.getContactName().length() > 0 || mSource.getContactPhone().length() > 0)
    		 contactLabel.setVisibility(View.VISIBLE);
    	 else
    		 contactLabel.setVisibility(View.GONE);
    	 
    	 TextView dataSource = (TextView) rootView.findViewById(R.id.dataSource);
    	 // The text is always set with its prefix, but the view is hidden when the data source
    	 // itself is empty.
    	 dataSource.setText("Provided by " + mSource.getDataSource());
    	 Linkify.addLinks(dataSource, Linkify.ALL);
    	 
    	 if (mSource.getDataSource().length() > 0)
    		 dataSource.setVisibility(View.VISIBLE);
    	 else
    		 dataSource.setVisibility(View.GONE);
     }

     /**
      * If there is no current location, an update is requested once. If it is still missing, saddr
      * is left empty and only the destination is sent. Location coordinates are stored as integers
      * in millionths of a degree, so 37422006 / 1E6 gives 37.422006.
      */
     private String makeUrl() {
    		final double lat = mSource.getLatitude();
    		final double lng = mSource.getLongitude();

    		if (app.myCurrentGeoPoint == null)
    			app.updateLocation();
    		
    		String url = null;
    		
    		if (app.myCurrentGeoPoint != null) {
    			GeoPoint gp = app.myCurrentGeoPoint;
    			final double cLat = gp.getLatitudeE6() / 1E6;
    			final double clng = gp.getLongitudeE6() / 1E6;
    			url = String.format("http://maps.google.com/maps?&saddr=%s&daddr=%s",
    					Double.toString(cLat) + "," + Double.toString(clng),
    					Double.toString(lat) + "," + Double.toString(lng));
    		}
    		else
    			url = String.format("http://maps.google.com/maps?&saddr=&daddr=%s",
            		Double.toString(lat) + "," + Double.toString(lng));

    		return url;
    }
}
