package com.garrivia.harvesttohand.util;

import android.database.Cursor;

import com.garrivia.harvesttohand.AgSource;
import com.garrivia.harvesttohand.Favorite;
import com.garrivia.harvesttohand.R;
import com.garrivia.harvesttohand.SourceType;
import com.garrivia.harvesttohand.data.H2HDBHelper;
import com.garrivia.harvesttohand.data.H2HDataProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads and parses one chunk of sources of one type, then hands the results to the shared
 * task. Each instance decrements the task's chunk counter once, so the last chunk to finish stops
 * the task.
 */
public class SourceRunnable implements Runnable {
	private H2HDataProvider.DownloadSourcesTask mTask;
	private SourceType mSourceType;
	private int mRunId;
	
	public SourceRunnable(H2HDataProvider.DownloadSourcesTask task, SourceType sourceType, int Id) {
		mRunId = Id;
		mSourceType = sourceType;
		mTask = task;
	}
	
	@Override
    public void run(){
		// Retrieve the data from our API.
		StringBuilder chunkBuilder = new StringBuilder();
		HttpParams httpParameters = new BasicHttpParams();
		// Waits 10 seconds for the connection and 30 seconds between reads. A timeout surfaces as
		// an IOException, and the chunk is then skipped.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		HttpClient chunkclient = new DefaultHttpClient(httpParameters);
		int chunkSize = 100;
		try {		
		// The path ends in offset then count, and the offset is the run id times the chunk size.
		// For example, run id 3 requests "/300/100", which is sources 300 to 399.
		HttpGet chunkget = new HttpGet(mTask.appContext().getString(R.string.DATA_SOURCE_URL) 
				+ "sources/" + mSourceType.getAbbrev() + "/" + 
				Integer.toString(mRunId * chunkSize) + "/" +
				Integer.toString(chunkSize));
		
			chunkget.addHeader(mTask.appContext().getString(R.string.TOKEN_NAME), 
					mTask.appContext().getString(R.string.TOKEN_VALUE));
			chunkget.addHeader("Content-Type", "application/json;charset=utf-8");
	        chunkget.addHeader("Accept", "application/json");
	        chunkget.addHeader("Accept-Encoding", "gzip");
	        
	        HttpResponse getResponse = chunkclient.execute(chunkget);
	        int statusCode = getResponse.getStatusLine().getStatusCode();
	        
	        // Any status other than 200 leaves the body empty. Parsing it at the JSONArray step
	        // then throws, so the chunk adds no sources.
	        if (statusCode == 200) {
	        	InputStream is = getResponse.getEntity().getContent();
	        	Header contentEncoding = getResponse.getFirstHeader("Content-Encoding");
	        	// Gzip is only requested, so the body is unzipped only when the response says it
	        	// is compressed.
	        	if (contentEncoding != null
	        			&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	        		is = new GZIPInputStream(is);
	        	}
	        	BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
	        	// readLine drops line breaks, and joining lines without them still leaves valid
	        	// JSON.
	        	for ( String s = reader.readLine(); s != null; s = reader.readLine() ) {
	        		chunkBuilder.append(s);
	            }
	        	reader.close();
	        	is.close();
	        	
	        }
	        
	        // Favorites of this source type are read fresh for each chunk so that downloaded
	        // sources can be marked with a favorite id.
	        ArrayList<Favorite> allFavorites = new ArrayList<Favorite>();
			H2HDBHelper dbHelper = new H2HDBHelper(mTask.appContext());
			Cursor favoritescursor = dbHelper.loadFavorites(mSourceType.getAbbrev());
			favoritescursor.moveToFirst();
			
			while (!favoritescursor.isAfterLast()) {
				
				Favorite newFavorite = new Favorite(
						favoritescursor.getInt(favoritescursor.getColumnIndex("FavoriteId")),
						favoritescursor.getString(favoritescursor.getColumnIndex("SourceType")),
						favoritescursor.getString(favoritescursor.getColumnIndex("Name")),
						favoritescursor.getString(favoritescursor.getColumnIndex("City")),
						favoritescursor.getString(favoritescursor.getColumnIndex("State")),
						favoritescursor.getString(favoritescursor.getColumnIndex("EventName")),
						favoritescursor.getLong(favoritescursor.getColumnIndex("StartDate")),
						favoritescursor.getLong(favoritescursor.getColumnIndex("EndDate")),
						favoritescursor.getDouble(favoritescursor.getColumnIndex("Latitude")),
						favoritescursor.getDouble(favoritescursor.getColumnIndex("Longitude")));
				
				allFavorites.add(newFavorite);
				favoritescursor.moveToNext();
			}
			favoritescursor.close();
			dbHelper.close();
	        
	        
	        ArrayList<AgSource> Sources = new ArrayList<AgSource>();
	        JSONArray SourceTypesArr = new JSONArray(chunkBuilder.toString());
	        String SourceType_Name_string = new String();
	        String SourceType_Description_string = new String();
	        String SourceType_Address1_string = new String();
	        String SourceType_Address2_string = new String();
	        String SourceType_City_string = new String();
	        String SourceType_State_string = new String();
	        String SourceType_Zip_string = new String();
	        String SourceType_Website_string = new String();
	        String SourceType_ContactName_string = new String();
	        String SourceType_ContactEmail_string = new String();
	        String SourceType_ContactPhone_string = new String();
	        String SourceType_DataSource_string = new String();
	        String SourceType_EventName_string = new String();
	        long SourceType_EventStartDate_long = 0;
	        long SourceType_EventEndDate_long = 0;
	        long SourceType_Favorite_long = 0;
	        
	        // Matches dates such as "/Date(1400000000000-0500)/". Group 2 holds the epoch
	        // milliseconds ("1400000000000"), and the optional group 3 holds the offset ("-0500").
	        Pattern p = Pattern.compile("\\/(Date\\((-*.*?)([\\+\\-].*)?\\))\\/");
	       
	        for(int x = 0; x < SourceTypesArr.length(); x++ ) {
	        	JSONObject SourceType = SourceTypesArr.getJSONObject(x);
	        	// Reset for each source so a match on an earlier source does not carry over.
	        	SourceType_Favorite_long = 0;
	        	
	        	SourceType_Name_string = SourceType.optString("Name");
	        	// A JSON null comes back from getString as the text "null", and it is stored as an
	        	// empty string like a missing key.
	        	SourceType_Description_string = (SourceType.has("Description") && !SourceType.getString("Description").equalsIgnoreCase("null")) ? SourceType.getString("Description") : "";
	        	SourceType_Address1_string = (SourceType.has("Address1") && !SourceType.getString("Address1").equalsIgnoreCase("null")) ? SourceType.getString("Address1") : "";
	        	SourceType_Address2_string = (SourceType.has("Address2") && !SourceType.getString("Address2").equalsIgnoreCase("null")) ? SourceType.getString("Address2") : "";
	        	SourceType_City_string = (SourceType.has("City") && !SourceType.getString("City").equalsIgnoreCase("null")) ? SourceType.getString("City") : "";
	        	SourceType_State_string = (SourceType.has("State") && !SourceType.getString("State").equalsIgnoreCase("null")) ? SourceType.getString("State") : "";
	        	SourceType_Zip_string = (SourceType.has("Zip") && !SourceType.getString("Zip").equalsIgnoreCase("null")) ? SourceType.getString("Zip") : "";
	        	SourceType_Website_string = (SourceType.has("Website") && !SourceType.getString("Website").equalsIgnoreCase("null")) ? SourceType.getString("Website") : "";
	        	
	        	// A missing or unparsable coordinate stays 0, which excludes the source below.
	        	double lat=0;
	        	if (SourceType.has("Latitude")) {
		        	try { 
		        		lat = Double.parseDouble((SourceType.getString("Latitude"))); 
		        	}
		        	catch(NumberFormatException nfe) {
		        		lat = 0; 
		        	}
	        	}
	        	
	        	double longitude=0;
	        	if (SourceType.has("Longitude")) {
		        	try { 
		        		longitude = Double.parseDouble((SourceType.getString("Longitude"))); 
		        	}
		        	catch(NumberFormatException nfe) {
		        		longitude = 0; 
		        	}
	        	}
	        	
	        	long SourceType_SourceID = 0;
	        	if (SourceType.has("SourceID")) {
		        	try { 
		        		// Parsed as an int even though it is stored in a long. Anything unparsable
		        		// becomes 0, and the source is then dropped.
		        		SourceType_SourceID = Integer.parseInt((SourceType.getString("SourceID")));
	            	}
	            	catch(NumberFormatException nfe) {
	            		SourceType_SourceID = 0; 
	            	}
	        	}
	        	
	        	SourceType_ContactName_string = (SourceType.has("ContactName") && !SourceType.getString("ContactName").equalsIgnoreCase("null")) ? SourceType.getString("ContactName") : "";
	        	SourceType_ContactPhone_string = (SourceType.has("ContactPhoneNumber") && !SourceType.getString("ContactPhoneNumber").equalsIgnoreCase("null")) ? SourceType.getString("ContactPhoneNumber") : "";
	        	SourceType_ContactEmail_string = (SourceType.has("ContactEmailAddress") && !SourceType.getString("ContactEmailAddress").equalsIgnoreCase("null")) ? SourceType.getString("ContactEmailAddress") : "";
	        	SourceType_DataSource_string = (SourceType.has("DataSource") && !SourceType.getString("DataSource").equalsIgnoreCase("null")) ? SourceType.getString("DataSource") : "";
	        	
	        	// Event name and dates are only read for the "E" type. For other types they keep
	        	// their initial "" and 0.
	        	if ((mSourceType.getAbbrev()).compareTo("E") == 0) {
	        		SourceType_EventName_string = SourceType.optString("EventName");
	        		if (SourceType.has("EventStartDate") && !SourceType.getString("EventStartDate").equalsIgnoreCase("null")) {
	        		try {
	            		Matcher m = p.matcher(SourceType.getString("EventStartDate"));
	            		m.matches();
	            		String tzoneString = m.group(3);
	            		// Because matches() consumed the whole string, replacing with "$2" leaves
	            		// only the milliseconds.
	            		String millisecondsStr = m.replaceAll("$2");
	                	long milliseconds = new Long(millisecondsStr);
	                	Calendar cal = new GregorianCalendar();
	                	// With no offset group the zone id becomes "GMTnull", which TimeZone
	                	// resolves to GMT. The zone does not change getTimeInMillis, so the stored
	                	// value is the milliseconds as sent.
	                	cal.setTimeZone(TimeZone.getTimeZone("GMT" + tzoneString));
	                	cal.setTimeInMillis(milliseconds);
	                	
	        			SourceType_EventStartDate_long = cal.getTimeInMillis();
	            	}
	            	catch(NumberFormatException | IllegalStateException nfe) {
	            		SourceType_EventStartDate_long = 0; 
	            	}
	        		} else {
	        			SourceType_EventStartDate_long = 0;
	        		}

	        		if (SourceType.has("EventEndDate") && !SourceType.getString("EventEndDate").equalsIgnoreCase("null")) {
		            	try {
		            		Matcher m = p.matcher(SourceType.getString("EventEndDate"));
		            		m.matches();
		            		String tzoneString = m.group(3);
		            		String millisecondsStr = m.replaceAll("$2");
	                	
		            		long milliseconds = new Long(millisecondsStr);
		            		Calendar cal = new GregorianCalendar();
		            		cal.setTimeZone(TimeZone.getTimeZone("GMT" + tzoneString));
		            		cal.setTimeInMillis(milliseconds);
                	
		            		SourceType_EventEndDate_long = cal.getTimeInMillis();
		            	}
		            	catch(NumberFormatException | IllegalStateException nfe) {
		            		SourceType_EventEndDate_long = 0; 
		            	}
	        		} else {
	        			SourceType_EventEndDate_long = 0;
	        		}
	        	}
	        	
	        	// Iterate through favorites for appropriate matching sources. 
	        	for (Favorite fav : allFavorites) {
	        		// Events match favorites on event name, city and state, and other types match
	        		// on name, city and state. When several favorites match, the last one wins.
	        		if (mSourceType.getAbbrev().equals("E")) {
	        			if (fav.getEventName().equals(SourceType_EventName_string) &&
	        					fav.getCity().equals(SourceType_City_string) &&
	        					fav.getState().equals(SourceType_State_string)) {
	        				SourceType_Favorite_long = fav.getFavoriteId();
	        			}
	        		} else {
	        			if (fav.getName().equals(SourceType_Name_string) &&
	        					fav.getCity().equals(SourceType_City_string) &&
	        					fav.getState().equals(SourceType_State_string)) {
	        				SourceType_Favorite_long = fav.getFavoriteId();
	        			}
	        		}
	        	}
	        	// Skip sources missing an id, coordinates, a name or, for events, an event name.
	        	if (!(SourceType_SourceID == 0 || longitude == 0 || lat == 0 || SourceType_Name_string.equals("")
	        			|| (mSourceType.getAbbrev().equals("E") ? SourceType_EventName_string.equals("") : false))) {
	        		AgSource newSource = new AgSource(SourceType_SourceID, mSourceType.getAbbrev(), SourceType_Name_string, SourceType_Description_string, 
		        			SourceType_Address1_string, SourceType_Address2_string, SourceType_City_string, SourceType_State_string,
		        			SourceType_Zip_string, SourceType_Website_string, lat, longitude, SourceType_ContactName_string,
		        			SourceType_ContactEmail_string, SourceType_ContactPhone_string, SourceType_DataSource_string, 
		        			SourceType_EventName_string, SourceType_EventStartDate_long, SourceType_EventEndDate_long,
		        			SourceType_Favorite_long);
		        	Sources.add(newSource);
	        	}
	        }
	        
			// Called even when every source in the chunk was filtered out.
			mTask.addSources(Sources);
		} catch (JSONException e) {
			// A chunk that fails to parse is skipped.
		} catch (IOException e) {
			// A chunk that fails to download is skipped.
		} finally {
			chunkclient.getConnectionManager().shutdown();

			// Reached after success or any failure, even one that is not caught (such as a
			// context released while the chunk runs), so the task still stops once every chunk
			// has reported.
			if(mTask.decrementChunkCounter() <= 0) {
				mTask.stopTask();
			}
		}
    }
}
