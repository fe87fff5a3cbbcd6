/*
 * Downloads one fixed-size chunk of sources of a single type from the web API, turns each JSON
 * record into an AgSource and hands the batch to the owning download task. Before parsing, it
 * loads the saved favorites of that type so each source can carry the id of a matching favorite.
 * The run id picks which chunk is fetched. Several runnables can report into the same task, which
 * counts them down, and the runnable whose decrement reaches zero stops the task.
 */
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

public class SourceRunnable implements Runnable {
	private H2HDataProvider.DownloadSourcesTask mTask;
	private SourceType mSourceType;
	/**
	 * Zero-based chunk index, turned into a record offset by multiplying it by the chunk size in
	 * run().
	 */
	private int mRunId;
	
	public SourceRunnable(H2HDataProvider.DownloadSourcesTask task, SourceType sourceType, int runId) {
		mRunId = runId;
		mSourceType = sourceType;
		mTask = task;
	}
	
	@Override
    public void run(){
		// Retrieve the data from our API.
		StringBuilder chunkBuilder = new StringBuilder();
		HttpParams httpParameters = new BasicHttpParams();
		// Timeouts are in milliseconds: 10 seconds to connect and 30 seconds of silence while
		// reading before an IOException.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		HttpClient chunkclient = new DefaultHttpClient(httpParameters);
		// Records per request. With runId 3 the request asks for 100 records starting at offset
		// 300.
		int chunkSize = 100;
		try {		
		// Builds a path of the form base URL + "sources/<abbrev>/<offset>/<count>". For runId 3
		// that is ".../sources/<abbrev>/300/100".
		HttpGet chunkget = new HttpGet(mTask.appContext().getString(R.string.DATA_SOURCE_URL) 
				+ "sources/" + mSourceType.getAbbrev() + "/" + 
				Integer.toString(mRunId * chunkSize) + "/" +
				Integer.toString(chunkSize));
		
			chunkget.addHeader(mTask.appContext().getString(R.string.TOKEN_NAME), 
					mTask.appContext().getString(R.string.TOKEN_VALUE));
			chunkget.addHeader("Content-Type", "application/json;charset=utf-8");
	        chunkget.addHeader("Accept", "application/json");
	        // Because gzip is requested, the response may come back compressed, so the
	        // Content-Encoding header is checked below before reading.
	        chunkget.addHeader("Accept-Encoding", "gzip");
	        
	        HttpResponse getResponse = chunkclient.execute(chunkget);
	        int statusCode = getResponse.getStatusLine().getStatusCode();
	        
	        // On any other status the builder stays empty, so parsing an empty string into a
	        // JSONArray throws JSONException and the whole chunk is skipped.
	        if (statusCode == 200) {
	        	InputStream is = getResponse.getEntity().getContent();
	        	Header contentEncoding = getResponse.getFirstHeader("Content-Encoding");
	        	if (contentEncoding != null
	        			&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	        		is = new GZIPInputStream(is);
	        	}
	        	BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
	        	// readLine drops line breaks, which is harmless here because JSON treats them as
	        	// whitespace.
	        	for ( String s = reader.readLine(); s != null; s = reader.readLine() ) {
	        		chunkBuilder.append(s);
	            }
	        	reader.close();
	        	is.close();
	        	
	        }
	        
	        ArrayList<Favorite> allFavorites = new ArrayList<Favorite>();
			H2HDBHelper dbHelper = new H2HDBHelper(mTask.appContext());
			Cursor favoritescursor = dbHelper.loadFavorites(mSourceType.getAbbrev());
			// On an empty cursor moveToFirst leaves it after the last row, so the loop below adds
			// nothing.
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
	        
	        
	        ArrayList<AgSource> sources = new ArrayList<AgSource>();
	        // The response must be a top-level JSON array; any other shape throws JSONException
	        // and drops the chunk.
	        JSONArray sourcesJSONArray = new JSONArray(chunkBuilder.toString());
	        String name = new String();
	        String description = new String();
	        String address1 = new String();
	        String address2 = new String();
	        String city = new String();
	        String state = new String();
	        String zip = new String();
	        String website = new String();
	        String contactName = new String();
	        String contactEmail = new String();
	        String contactPhone = new String();
	        String dataSource = new String();
	        String eventName = new String();
	        long eventStartDate = 0;
	        long eventEndDate = 0;
	        long favoriteId = 0;
	        
	        // Matches strings such as "/Date(1400000000000-0500)/". Group 2 holds the digits
	        // "1400000000000", and the optional group 3 holds the offset "-0500".
	        Pattern p = Pattern.compile("\\/(Date\\((-*.*?)([\\+\\-].*)?\\))\\/");
	       
	        for(int x = 0; x < sourcesJSONArray.length(); x++ ) {
	        	JSONObject sourceJSON = sourcesJSONArray.getJSONObject(x);
	        	// Reset for each record so a favorite matched for the previous source is not
	        	// carried over.
	        	favoriteId = 0;
	        	
	        	name = sourceJSON.optString("Name");
	        	// org.json reports a JSON null through getString as the text "null", so that text
	        	// is treated like an absent field and becomes an empty string.
	        	description = (sourceJSON.has("Description") && !sourceJSON.getString("Description").equalsIgnoreCase("null")) ? sourceJSON.getString("Description") : "";
	        	address1 = (sourceJSON.has("Address1") && !sourceJSON.getString("Address1").equalsIgnoreCase("null")) ? sourceJSON.getString("Address1") : "";
	        	address2 = (sourceJSON.has("Address2") && !sourceJSON.getString("Address2").equalsIgnoreCase("null")) ? sourceJSON.getString("Address2") : "";
	        	city = (sourceJSON.has("City") && !sourceJSON.getString("City").equalsIgnoreCase("null")) ? sourceJSON.getString("City") : "";
	        	state = (sourceJSON.has("State") && !sourceJSON.getString("State").equalsIgnoreCase("null")) ? sourceJSON.getString("State") : "";
	        	zip = (sourceJSON.has("Zip") && !sourceJSON.getString("Zip").equalsIgnoreCase("null")) ? sourceJSON.getString("Zip") : "";
	        	website = (sourceJSON.has("Website") && !sourceJSON.getString("Website").equalsIgnoreCase("null")) ? sourceJSON.getString("Website") : "";
	        	
	        	double lat=0;
	        	// A missing or unparsable latitude stays 0, and a 0 coordinate later excludes the
	        	// record.
	        	if (sourceJSON.has("Latitude")) {
		        	try { 
		        		lat = Double.parseDouble((sourceJSON.getString("Latitude"))); 
		        	}
		        	catch(NumberFormatException nfe) {
		        		lat = 0; 
		        	}
	        	}
	        	
	        	double longitude=0;
	        	if (sourceJSON.has("Longitude")) {
		        	try { 
		        		longitude = Double.parseDouble((sourceJSON.getString("Longitude"))); 
		        	}
		        	catch(NumberFormatException nfe) {
		        		longitude = 0; 
		        	}
	        	}
	        	
	        	long sourceId = 0;
	        	if (sourceJSON.has("SourceID")) {
		        	try { 
		        		// Parsed as an int, so a value such as "12.5" fails and leaves the id at
		        		// 0, which drops the record.
		        		sourceId = Integer.parseInt((sourceJSON.getString("SourceID")));
	            	}
	            	catch(NumberFormatException nfe) {
	            		sourceId = 0; 
	            	}
	        	}
	        	
	        	contactName = (sourceJSON.has("ContactName") && !sourceJSON.getString("ContactName").equalsIgnoreCase("null")) ? sourceJSON.getString("ContactName") : "";
	        	contactPhone = (sourceJSON.has("ContactPhoneNumber") && !sourceJSON.getString("ContactPhoneNumber").equalsIgnoreCase("null")) ? sourceJSON.getString("ContactPhoneNumber") : "";
	        	contactEmail = (sourceJSON.has("ContactEmailAddress") && !sourceJSON.getString("ContactEmailAddress").equalsIgnoreCase("null")) ? sourceJSON.getString("ContactEmailAddress") : "";
	        	dataSource = (sourceJSON.has("DataSource") && !sourceJSON.getString("DataSource").equalsIgnoreCase("null")) ? sourceJSON.getString("DataSource") : "";
	        	
	        	// Only the event type reads event name and dates. For other types eventName keeps
	        	// its initial empty value and the dates stay 0.
	        	if ((mSourceType.getAbbrev()).compareTo("E") == 0) {
	        		eventName = sourceJSON.optString("EventName");
	        		if (sourceJSON.has("EventStartDate") && !sourceJSON.getString("EventStartDate").equalsIgnoreCase("null")) {
	        		try {
	            		Matcher m = p.matcher(sourceJSON.getString("EventStartDate"));
	            		// matches() must run before group() can be read. If the text does not fit
	            		// the pattern, group() throws IllegalStateException and the date falls
	            		// back to 0.
	            		m.matches();
	            		String tzoneString = m.group(3);
	            		// Because the whole input matched, replacing that match with group 2
	            		// leaves only the millisecond digits, for example "1400000000000".
	            		String millisecondsStr = m.replaceAll("$2");
	                	long milliseconds = Long.parseLong(millisecondsStr);
	                	Calendar cal = new GregorianCalendar();
	                	cal.setTimeZone(TimeZone.getTimeZone("GMT" + tzoneString));
	                	cal.setTimeInMillis(milliseconds);
	                	
	        			// Setting a time zone does not change the instant, so this is the same
	        			// millisecond count that was parsed.
	        			eventStartDate = cal.getTimeInMillis();
	            	}
	            	catch(NumberFormatException | IllegalStateException nfe) {
	            		eventStartDate = 0; 
	            	}
	        		} else {
	        			eventStartDate = 0;
	        		}

	        		// The end date is parsed the same way as the start date, with the same
	        		// fallback to 0.
	        		if (sourceJSON.has("EventEndDate") && !sourceJSON.getString("EventEndDate").equalsIgnoreCase("null")) {
		            	try {
		            		Matcher m = p.matcher(sourceJSON.getString("EventEndDate"));
		            		m.matches();
		            		String tzoneString = m.group(3);
		            		String millisecondsStr = m.replaceAll("$2");
	                	
		            		long milliseconds = Long.parseLong(millisecondsStr);
		            		Calendar cal = new GregorianCalendar();
		            		cal.setTimeZone(TimeZone.getTimeZone("GMT" + tzoneString));
		            		cal.setTimeInMillis(milliseconds);
                	
		            		eventEndDate = cal.getTimeInMillis();
		            	}
		            	catch(NumberFormatException | IllegalStateException nfe) {
		            		eventEndDate = 0; 
		            	}
	        		} else {
	        			eventEndDate = 0;
	        		}
	        	}
	        	
	        	// Iterate through favorites for appropriate matching sources. 
	        	for (Favorite fav : allFavorites) {
	        		// The loop does not stop at the first hit, so when several favorites match,
	        		// the last one in cursor order supplies the id. Events are matched by event
	        		// name, other types by source name, and both also need the same city and
	        		// state.
	        		if (mSourceType.getAbbrev().equals("E")) {
	        			if (fav.getEventName().equals(eventName) &&
	        					fav.getCity().equals(city) &&
	        					fav.getState().equals(state)) {
	        				favoriteId = fav.getFavoriteId();
	        			}
	        		} else {
	        			if (fav.getName().equals(name) &&
	        					fav.getCity().equals(city) &&
	        					fav.getState().equals(state)) {
	        				favoriteId = fav.getFavoriteId();
	        			}
	        		}
	        	}
	        	// Skip sources missing an id, coordinates, a name or, for events, an event name.
	        	if (!(sourceId == 0 || longitude == 0 || lat == 0 || name.equals("")
	        			|| (mSourceType.getAbbrev().equals("E") ? eventName.equals("") : false))) {
	        		// favoriteId is 0 when no saved favorite matched this source.
	        		AgSource newSource = new AgSource(sourceId, mSourceType.getAbbrev(), name, description, 
		        			address1, address2, city, state,
		        			zip, website, lat, longitude, contactName,
		        			contactEmail, contactPhone, dataSource, 
		        			eventName, eventStartDate, eventEndDate,
		        			favoriteId);
		        	sources.add(newSource);
	        	}
	        }
	        
			// Each chunk hands over its whole filtered batch in a single call, and the batch may
			// be empty.
			mTask.addSources(sources);
		} catch (JSONException e) {
			// A chunk that fails to parse is skipped.
		} catch (IOException e) {
			// A chunk that fails to download is skipped.
		} finally {
			// Shuts down this chunk's own client so its connections are released whether the chunk
			// succeeded or failed.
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
