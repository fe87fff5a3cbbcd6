package com.garrivia.harvesttohand.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.garrivia.harvesttohand.AgSource;
import com.garrivia.harvesttohand.Favorite;
import com.garrivia.harvesttohand.PartialAgSource;
import com.garrivia.harvesttohand.PartialBaseSource;
import com.garrivia.harvesttohand.R;
import com.garrivia.harvesttohand.SourceType;
import com.garrivia.harvesttohand.util.SeasonHelper;
import com.garrivia.harvesttohand.util.SourceRunnable;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/****************************************************************************
 *
 *
 * @brief Provides facilities for managing primary logic of the data set.
 *		Manages both app-internal and external interactions.
 *		Only 1 instance of this class should exist so that it acts as a
 *		gatekeeper to the shared data (source types, sources, images)
 *      that is accessed.
 *
 */
public class H2HDataProvider {

    private static H2HDataProvider instance = null;       // Singleton instance of this class
    private static Context mContext = null;                 // Used for accessing database and activity info

    /**
     * Keys used here are "SOURCE_TYPES", "IMAGES", "NEARBY", "FAVORITES" and "SOURCES_" plus a
     * type abbreviation. Each key holds only the list from the latest call that registered it.
     */
    private HashMap<String, ArrayList<H2HDataProviderListener>> mActiveListenerMap;


    /*! @brief		Interface that allows receiving classes to be notified of sources that have been returned from
     * 				the server.
     */
    public interface H2HDataProviderListener {
        /**
         * The tasks in this class deliver sources only through the list overload below.
         */
        public void sourcesUpdated(Cursor c);
        public void sourcesUpdated(ArrayList<PartialBaseSource> sources);
        public void sourceTypesUpdated(ArrayList<SourceType> sourceTypes);
        public void imagesUpdated(ArrayList<String> images);
    }

    /*! @brief		Constructor for the class.  Protected so that the single instance is obtained through getInstance.
     */
    protected H2HDataProvider() {
    }

    /*! @brief		Retrieves single instance of the class.
     *
     *	@param		context			Context of calling classes so database and data-related work can be done
     *
     *	@return						Class instance object
     *
     */
    public static H2HDataProvider getInstance(Context context) {

        // The context is captured only on the first call, or on a later call after resetContext
        // has cleared it. Otherwise the context passed in is ignored.
        if (instance == null) {
            instance = new H2HDataProvider();
            mContext = context;

            // Initialize local variables
            instance.mActiveListenerMap =
                    new HashMap<String, ArrayList<H2HDataProviderListener>>();
        } else {
            if (mContext == null)
                mContext = context;
        }

        return instance;
    }

    /*! @brief		Clears context object for this class instance.  Should be used if no if the app is using a
     * 				dialog from a single activity or when switching activities.
     *
     *	@return		none
     *
     */
    public void resetContext() {
        // Clearing the context makes DownloadImagesTask stop before its next image. The next
        // getInstance call then supplies a new context.
        mContext = null;
    }

    /*! @brief		Removes a caller that has associated a listener interface with an instance of the class from receiving
     * 				any more back-synchronized broadcast messages from this class.
     *
     *	@param		listener		Interface associated with a caller that has registered for or asked to receive
     * 									back-synchronized messages from an activity.
     *
     *	@return		none
     *
     */
    public void unregisterListener(H2HDataProviderListener listener) {

        // The listener is removed from every key it appears under. Keys stay in the map even when
        // their list becomes empty.
        for (String key : mActiveListenerMap.keySet()) {
            ArrayList<H2HDataProviderListener> listeners = mActiveListenerMap.get(key);
            if (listeners.remove(listener)) {

            }
        }
    }

    /*****************************************************
     Source Type Methods
     ******************************************************/

    /*! @brief		Retrieves a single source type object from the local database and returns it to the caller.
     *
     *	@param		abbrev			Abbreviation of the source type to retrieve
     *
     *	@return						SourceType object from the local database
     *
     */
    public SourceType getSourceType(String abbrev) {

        SourceType sourceType = null;

        H2HDBHelper db = new H2HDBHelper(mContext);
        Cursor c = db.loadSourceType(abbrev);
        // The abbreviation must match a stored row. On an empty cursor the getString calls below
        // throw.
        c.moveToFirst();

        sourceType =
                new SourceType(
                        c.getString(c.getColumnIndex("Abbreviation")),
                        c.getString(c.getColumnIndex("Description")),
                        c.getLong(c.getColumnIndex("ServerTimestamp"))
                );

        c.close();
        db.close();

        return sourceType;
    }

    /*! @brief		Retrieves all source types from the local database and returns them to the caller.
     *
     *	@param		listener		Interface associated with a caller that has registered for or asked to receive
     * 									back-synchronized messages from an activity.
     *
     *	@return						List of source types from the local database
     *
     */
    public ArrayList<SourceType> getSourceTypes(H2HDataProviderListener listener) {

        ArrayList<SourceType> sourceTypes = new ArrayList<SourceType>();

        H2HDBHelper db = new H2HDBHelper(mContext);
        Cursor c = db.loadSourceTypes();
        c.moveToFirst();

        // On an empty cursor, moveToFirst leaves isAfterLast true, so an empty list is returned.
        while (!c.isAfterLast()) {
            sourceTypes.add(
                    new SourceType(
                            c.getString(c.getColumnIndex("Abbreviation")),
                            c.getString(c.getColumnIndex("Description")),
                            c.getLong(c.getColumnIndex("ServerTimestamp"))
                    ));
            c.moveToNext();
        }

        c.close();
        db.close();

        // Download any updated source types in the background
        ArrayList<H2HDataProviderListener> listeners = new ArrayList<H2HDataProviderListener>();
        // The list may hold a null listener, and onPostExecute skips nulls.
        listeners.add(listener);
        mActiveListenerMap.put("SOURCE_TYPES", listeners);
        DownloadSourceTypesTask task = new DownloadSourceTypesTask();
        task.execute();

        // The locally stored types are returned at once. The server's list arrives later through
        // sourceTypesUpdated, sorted by description.
        return sourceTypes;
    }


    /*****************************************************
     Source Methods
     ******************************************************/

    /*! @brief		Retrieves a single source object from the local database and returns it to the caller.
     *
     *	@param		sourceId		Identifier for a single source in the local database
     *
     *	@return						Source object from the local database
     *
     */
    public AgSource getSource(long sourceId) {

        AgSource source = null;

        H2HDBHelper db = new H2HDBHelper(mContext);
        Cursor c = db.loadSource(sourceId);
        // sourceId must match a stored row, or the reads below throw on an empty cursor.
        c.moveToFirst();

        source =
                new AgSource(
                        c.getInt(c.getColumnIndex("SourceId")),
                        c.getString(c.getColumnIndex("SourceType")),
                        c.getString(c.getColumnIndex("Name")),
                        c.getString(c.getColumnIndex("Details")),
                        c.getString(c.getColumnIndex("Address1")),
                        c.getString(c.getColumnIndex("Address2")),
                        c.getString(c.getColumnIndex("City")),
                        c.getString(c.getColumnIndex("State")),
                        c.getString(c.getColumnIndex("Zip")),
                        c.getString(c.getColumnIndex("Url")),
                        c.getDouble(c.getColumnIndex("Latitude")),
                        c.getDouble(c.getColumnIndex("Longitude")),
                        c.getString(c.getColumnIndex("ContactName")),
                        c.getString(c.getColumnIndex("ContactEmail")),
                        c.getString(c.getColumnIndex("ContactPhone")),
                        c.getString(c.getColumnIndex("DataSource")),
                        c.getString(c.getColumnIndex("EventName")),
                        c.getLong(c.getColumnIndex("StartDate")),
                        c.getLong(c.getColumnIndex("EndDate")),
                        c.getInt(c.getColumnIndex("FavoriteId"))
                );

        c.close();
        db.close();

        return source;
    }

    /*! @brief		Retrieves only necessary information about a source object from the local database and returns it to the caller.
     * 				Used for provider interactions with reduced information needs.
     *
     *	@param		sourceId		Identifier for a single source in the local database
     *
     *	@return						Source object from the local database
     *
     */
    public PartialAgSource getPartialSource(long sourceId) {
        PartialAgSource source = null;

        H2HDBHelper db = new H2HDBHelper(mContext);
        Cursor c = db.loadSource(sourceId);
        c.moveToFirst();

        source =
                new PartialAgSource(
                        c.getInt(c.getColumnIndex("SourceId")),
                        c.getString(c.getColumnIndex("SourceType")),
                        c.getString(c.getColumnIndex("Name")),
                        c.getString(c.getColumnIndex("EventName")),
                        c.getLong(c.getColumnIndex("StartDate")),
                        c.getLong(c.getColumnIndex("EndDate")),
                        c.getDouble(c.getColumnIndex("Latitude")),
                        c.getDouble(c.getColumnIndex("Longitude")),
                        c.getInt(c.getColumnIndex("FavoriteId"))
                );

        c.close();
        db.close();

        return source;
    }

    /*! @brief		Retrieves a single favorite object from the local database and returns it to the caller.
     *
     *	@param		favoriteId		Identifier of the favorite to retrieve
     *
     *	@return						Favorite object from the local database
     *
     */
    public Favorite getFavorite(long favoriteId) {

        Favorite fav = null;

        H2HDBHelper db = new H2HDBHelper(mContext);
        Cursor c = db.loadFavorite(favoriteId);
        c.moveToFirst();

        fav =
                new Favorite(
                        c.getInt(c.getColumnIndex("FavoriteId")),
                        c.getString(c.getColumnIndex("SourceType")),
                        c.getString(c.getColumnIndex("Name")),
                        c.getString(c.getColumnIndex("Details")),
                        c.getString(c.getColumnIndex("Address1")),
                        c.getString(c.getColumnIndex("Address2")),
                        c.getString(c.getColumnIndex("City")),
                        c.getString(c.getColumnIndex("State")),
                        c.getString(c.getColumnIndex("Zip")),
                        c.getString(c.getColumnIndex("Url")),
                        c.getDouble(c.getColumnIndex("Latitude")),
                        c.getDouble(c.getColumnIndex("Longitude")),
                        c.getString(c.getColumnIndex("ContactName")),
                        c.getString(c.getColumnIndex("ContactEmail")),
                        c.getString(c.getColumnIndex("ContactPhone")),
                        c.getString(c.getColumnIndex("DataSource")),
                        c.getString(c.getColumnIndex("EventName")),
                        c.getLong(c.getColumnIndex("StartDate")),
                        c.getLong(c.getColumnIndex("EndDate"))
                );

        c.close();
        db.close();

        return fav;
    }

    public long markFavorite(long sourceId) {
        H2HDBHelper db = new H2HDBHelper(mContext);
        return db.markFavorite(sourceId);
    }

    public void unmarkFavorite(long sourceId) {
        H2HDBHelper db = new H2HDBHelper(mContext);
        db.unmarkFavorite(sourceId);
    }

    public void removeFavorite(long favoriteId) {
        H2HDBHelper db = new H2HDBHelper(mContext);
        db.removeFavorite(favoriteId);
    }

    public boolean favoriteExists(long favoriteId) {
        H2HDBHelper db = new H2HDBHelper(mContext);
        return db.favoriteExists(favoriteId);
    }

    public ArrayList<PartialBaseSource> getFavorites() {
        ArrayList<PartialBaseSource> favorites = new ArrayList<>();

        H2HDBHelper db = new H2HDBHelper(mContext);
        Cursor c = db.loadFavorites();
        c.moveToFirst();

        while (!c.isAfterLast()) {

            // Built as an AgSource keyed by the row's _id, and it carries FavoriteId as well.
            favorites.add(
                    new AgSource(
                            c.getLong(c.getColumnIndex("_id")),
                            c.getString(c.getColumnIndex("SourceType")),
                            c.getString(c.getColumnIndex("Name")),
                            c.getString(c.getColumnIndex("EventName")),
                            c.getLong(c.getColumnIndex("StartDate")),
                            c.getLong(c.getColumnIndex("EndDate")),
                            c.getDouble(c.getColumnIndex("Latitude")),
                            c.getDouble(c.getColumnIndex("Longitude")),
                            c.getLong(c.getColumnIndex("FavoriteId")))
            );

            c.moveToNext();
        }

        c.close();
        db.close();

        return favorites;
    }

    public ArrayList<PartialBaseSource> getMyFavorites() {
        ArrayList<PartialBaseSource> favorites = new ArrayList<>();

        H2HDBHelper db = new H2HDBHelper(mContext);
        Cursor c = db.loadFavorites();
        c.moveToFirst();

        while (!c.isAfterLast()) {

            // Unlike getFavorites, each entry is a Favorite keyed by FavoriteId and includes City
            // and State.
            favorites.add(
                    new Favorite(
                            c.getLong(c.getColumnIndex("FavoriteId")),
                            c.getString(c.getColumnIndex("SourceType")),
                            c.getString(c.getColumnIndex("Name")),
                            c.getString(c.getColumnIndex("City")),
                            c.getString(c.getColumnIndex("State")),
                            c.getString(c.getColumnIndex("EventName")),
                            c.getLong(c.getColumnIndex("StartDate")),
                            c.getLong(c.getColumnIndex("EndDate")),
                            c.getDouble(c.getColumnIndex("Latitude")),
                            c.getDouble(c.getColumnIndex("Longitude")))
            );

            c.moveToNext();
        }

        c.close();
        db.close();

        return favorites;
    }

    /*! @brief		Retrieves partial information for all sources whose source type matches the type given in the
     * 				parameter.
     *
     *	@param		type			Source type to filter list of sources.
     *
     *	@return						List of partial information of sources from the local database
     *
     */
    public ArrayList<PartialBaseSource> getSources(String type) {
        ArrayList<PartialBaseSource> sources = new ArrayList<PartialBaseSource>();

        H2HDBHelper db = new H2HDBHelper(mContext);
        Cursor c =
                db.loadSourcesInfo(type);

        // Column positions are looked up once, not for each row.
        int idxId = c.getColumnIndex("_id");
        int idxSourceType = c.getColumnIndex("SourceType");
        int idxName = c.getColumnIndex("Name");
        int idxEventName = c.getColumnIndex("EventName");
        int idxStartDate = c.getColumnIndex("StartDate");
        int idxEndDate = c.getColumnIndex("EndDate");
        int idxLatitude = c.getColumnIndex("Latitude");
        int idxLongitude = c.getColumnIndex("Longitude");
        int idxFavoriteId = c.getColumnIndex("FavoriteId");

        c.moveToFirst();

        while (!c.isAfterLast()) {

            sources.add(
                    new PartialAgSource(
                            c.getLong(idxId),
                            c.getString(idxSourceType),
                            c.getString(idxName),
                            c.getString(idxEventName),
                            c.getLong(idxStartDate),
                            c.getLong(idxEndDate),
                            c.getDouble(idxLatitude),
                            c.getDouble(idxLongitude),
                            c.getLong(idxFavoriteId)
                    )
            );

            c.moveToNext();
        }

        c.close();
        db.close();

        return sources;
    }

    public void getSourcesNearby(H2HDataProviderListener listener, PartialBaseSource source) {

        ArrayList<H2HDataProviderListener> listeners = new ArrayList<H2HDataProviderListener>();
        listeners.add(listener);
        mActiveListenerMap.put("NEARBY", listeners);
        GetNearbyTask task = new GetNearbyTask(source);
        task.execute();
    }

    public void getFavorites(H2HDataProviderListener listener) {

        ArrayList<H2HDataProviderListener> listeners = new ArrayList<H2HDataProviderListener>();
        listeners.add(listener);
        mActiveListenerMap.put("FAVORITES", listeners);
        GetFavoritesTask task = new GetFavoritesTask();
        task.execute();
    }

    public void getSources(H2HDataProviderListener listener, SourceType sourceType) {

        // Download any updated sources of the given type in the background
        ArrayList<H2HDataProviderListener> listeners = new ArrayList<H2HDataProviderListener>();
        listeners.add(listener);
        // The key includes the type abbreviation, so downloads for different types register
        // separate listeners. onPostExecute rebuilds the same key to find them.
        mActiveListenerMap.put("SOURCES_" + sourceType.getAbbrev(), listeners);
        DownloadSourcesTask task = new DownloadSourcesTask();
        task.execute(sourceType);
    }

    public ArrayList<PartialBaseSource> getMyNearbySources(PartialBaseSource mSource) {

        ArrayList<PartialBaseSource> sources = new ArrayList<PartialBaseSource>();

        H2HDBHelper db = new H2HDBHelper(mContext);
        // The reference source's id is passed along with its coordinates.
        Cursor c =
                db.loadSourcesNearby(mSource.getLatitude(),
                        mSource.getLongitude(), mSource.getId());
        c.moveToFirst();

        while (!c.isAfterLast()) {

            sources.add(
                    new PartialAgSource(
                            c.getLong(c.getColumnIndex("_id")),
                            c.getString(c.getColumnIndex("SourceType")),
                            c.getString(c.getColumnIndex("Name")),
                            c.getString(c.getColumnIndex("EventName")),
                            c.getLong(c.getColumnIndex("StartDate")),
                            c.getLong(c.getColumnIndex("EndDate")),
                            c.getDouble(c.getColumnIndex("Latitude")),
                            c.getDouble(c.getColumnIndex("Longitude")),
                            c.getLong(c.getColumnIndex("FavoriteId"))
                    )
            );

            c.moveToNext();
        }

        c.close();
        db.close();

        return sources;
    }

    /*****************************************************
     Image Methods
     ******************************************************/

    /*! @brief		Retrieves a list of image file names for the current season from the local database
     * 				and returns to the caller.
     *
     *	@param		listener		Interface associated with a caller that has registered for or asked to receive
     * 									back-synchronized messages from an activity.
     *
     *	@return						List of image file names from the local database.
     *
     */
    public ArrayList<String> getHomeImages(H2HDataProviderListener listener) {
        ArrayList<String> images = new ArrayList<String>();

        H2HDBHelper db = new H2HDBHelper(mContext);
        Cursor c =
                db.loadImages(
                        SeasonHelper.currentSeasonNumber()
                );
        c.moveToFirst();

        while (!c.isAfterLast()) {
            // Only the file names are returned; the images themselves are stored in the app's
            // private files.
            images.add(c.getString(c.getColumnIndex("FileName")));

            c.moveToNext();
        }

        c.close();
        db.close();

        // Download any updated images in the background
        ArrayList<H2HDataProviderListener> listeners = new ArrayList<H2HDataProviderListener>();
        listeners.add(listener);
        mActiveListenerMap.put("IMAGES", listeners);
        DownloadImagesTask task = new DownloadImagesTask();
        task.execute();

        return images;
    }


    /*****************************************************
     *
     *	@class	DownloadImagesTask
     *
     *	@brief	Asynchronous task to download any images newer than the last stored image and
     *			store them in the app's private files.
     *
     ******************************************************/
    private class DownloadImagesTask extends AsyncTask<Void, Void, ArrayList<String>> {


        /*! @brief		Performs any necessary background tasks to download images.
         *
         *	@param		none
         *
         *	@return		New images that have not been seen by the user yet
         *
         */
        @Override
        protected ArrayList<String> doInBackground(Void... v) {

            H2HDBHelper db = new H2HDBHelper(mContext);

            Cursor c = db.loadLastImageId();
            c.moveToFirst();

            // Rows come from loadLastImageId. The server is then asked for photos relative to this
            // ID.
            int lastImageId = c.getInt(c.getColumnIndex("LastImageId"));

            c.close();

            ArrayList<String> newImages = new ArrayList<String>();

            StringBuilder responseBody = new StringBuilder();
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet =
                    new HttpGet(mContext.getApplicationContext().getString(R.string.DATA_SOURCE_URL) +
                            "photos/" + lastImageId + "/high");

            try {
                httpGet.addHeader(mContext.getApplicationContext().getString(R.string.TOKEN_NAME),
                        mContext.getApplicationContext().getString(R.string.TOKEN_VALUE));

                httpGet.addHeader("Content-Type", "application/json;charset=utf-8");
                httpGet.addHeader("Accept", "application/json");
                httpGet.addHeader("Accept-Encoding", "gzip");
                HttpResponse response = httpClient.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                // For any status other than 200, responseBody stays empty. new JSONArray("")
                // then throws a JSONException, which is caught below, so no images are fetched and
                // an empty list is returned.
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();

                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    // gzip was requested by hand in the headers, so the body is unwrapped here
                    // only when the server says it used gzip.
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        content = new GZIPInputStream(content);
                    }

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(content), 8192);

                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseBody.append(line);
                    }

                    reader.close();
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // A JSONException stops the loop. Images already saved before it stay stored and
                // are still returned.
                JSONArray imagesJSONArray = new JSONArray(responseBody.toString());

                for (int x = 0; x < imagesJSONArray.length(); x++) {

                    JSONObject imageInfoJSON = imagesJSONArray.getJSONObject(x);


                    // Stop downloading once the context has been released
                    if (mContext == null) {
                        break;
                    }

                    HttpGet imageHttpGet =
                            new HttpGet(mContext.getApplicationContext().getString(R.string.DATA_SOURCE_URL) +
                                    "image/" + imageInfoJSON.getString("ImageID"));

                    imageHttpGet.addHeader(mContext.getApplicationContext().getString(R.string.TOKEN_NAME),
                            mContext.getApplicationContext().getString(R.string.TOKEN_VALUE));

                    imageHttpGet.addHeader("Content-Type", "image/png");
                    imageHttpGet.addHeader("Accept", "image/png");
                    imageHttpGet.addHeader("Accept-Encoding", "gzip");

                    try {
                        HttpResponse response = httpClient.execute(imageHttpGet);
                        StatusLine statusLine = response.getStatusLine();
                        int statusCode = statusLine.getStatusCode();

                        if (statusCode == 200) {
                            HttpEntity entity = response.getEntity();
                            InputStream content = entity.getContent();

                            Header contentEncoding = response.getFirstHeader("Content-Encoding");
                            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                                content = new GZIPInputStream(content);
                            }

                            Bitmap bm = BitmapFactory.decodeStream(content);

                            content.close();

                            // An image that cannot be decoded is skipped.
                            if (bm == null) {
                                continue;
                            }

                            // Only store the image while the context is still available
                            if (mContext != null) {
                                FileOutputStream fos =
                                        mContext.openFileOutput(imageInfoJSON.getString("Description"),
                                                Context.MODE_PRIVATE);
                                try {
                                    bm.compress(Bitmap.CompressFormat.PNG, 100, fos);

                                    db.insertImage(imageInfoJSON.getString("Description"),
                                            Integer.parseInt(imageInfoJSON.getString("Season")),
                                            Integer.parseInt(imageInfoJSON.getString("ImageID")));

                                    // Every downloaded image is stored, but only images for the
                                    // current season are returned to the listener.
                                    if (Integer.parseInt(imageInfoJSON.getString("Season")) ==
                                            SeasonHelper.currentSeasonNumber()) {
                                        newImages.add(imageInfoJSON.getString("Description"));
                                    }
                                } finally {
                                    fos.close();
                                }
                            }

                            bm.recycle();
                        }

                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        // A record whose season or id is not a number is skipped.
                        e.printStackTrace();
                    }

                }

            } catch (JSONException e) {

            }

            db.close();

            return newImages;
        }

        /*! @brief		Should be called after the async task has finished its background tasks
         * 				and alerts the current activity to reload the list of data.
         *
         *	@param		newImages		New images that have not been seen by the user yet
         *
         *	@return		none
         *
         */
        @Override
        protected void onPostExecute(final ArrayList<String> newImages) {
            // The key may already have been removed by another images task that finished first, so
            // null is skipped.
            ArrayList<H2HDataProviderListener> listeners = mActiveListenerMap.get("IMAGES");
            if (listeners != null) {
                for (H2HDataProviderListener listener : listeners) {
                    if (listener != null) {
                        listener.imagesUpdated(newImages);
                    }
                }
            }
            // Removing the key drops the reference to the listener once it has been notified.
            mActiveListenerMap.remove("IMAGES");
        }
    }


    /*****************************************************
     *
     *	@class	DownloadSourceTypesTask
     *
     *	@brief	Asynchronous task to download the source types from the server and
     *			store them in the database.
     *
     ******************************************************/
    private class DownloadSourceTypesTask extends AsyncTask<Void, Void, ArrayList<SourceType>> {

        /*! @brief		Performs any necessary background tasks to download source types.
         *
         *	@param		none
         *
         *	@return		Updated list of source types, which are sorted by description
         *
         */
        @Override
        protected ArrayList<SourceType> doInBackground(Void... v) {
            H2HDBHelper db = new H2HDBHelper(mContext);

            StringBuilder responseBody = new StringBuilder();
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet =
                    new HttpGet(mContext.getApplicationContext().getString(R.string.DATA_SOURCE_URL) +
                            "sourcetypes");

            ArrayList<SourceType> sourceTypes = new ArrayList<SourceType>();

            try {
                httpGet.addHeader(mContext.getApplicationContext().getString(R.string.TOKEN_NAME),
                        mContext.getApplicationContext().getString(R.string.TOKEN_VALUE));

                httpGet.addHeader("Content-Type", "application/json;charset=utf-8");
                httpGet.addHeader("Accept", "application/json");
                httpGet.addHeader("Accept-Encoding", "gzip");
                HttpResponse response = httpClient.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();

                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        content = new GZIPInputStream(content);
                    }

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(content), 8192);

                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseBody.append(line);
                    }

                    reader.close();
                }

                try {
                    JSONArray sourceTypesJSONArray = new JSONArray(responseBody.toString());

                    for (int x = 0; x < sourceTypesJSONArray.length(); x++) {
                        JSONObject sourceTypeJSON = sourceTypesJSONArray.getJSONObject(x);

                        String typeName = sourceTypeJSON.getString("TypeName");
                        String typeDescription = sourceTypeJSON.getString("TypeDescription");
                        long parsedLastUpdated = 0;

                        // Use a regular expression to peel the exact date and time as well as
                        // timezone offset from the mutated value that is sent during the JSON
                        // response
                        Pattern patternCompiler = Pattern.compile("\\/(Date\\((-*.*?)([\\+\\-].*)?\\))\\/");
                        Matcher matcher = patternCompiler.matcher(sourceTypeJSON.getString("LastUpdated"));
                        matcher.matches();
                        String tzone = matcher.group(3);
                        // Because the pattern matches the whole input, replaceAll with "$2"
                        // returns just the milliseconds text, for example "1400000000000".
                        String result = matcher.replaceAll("$2");
                        GregorianCalendar intermediateTimeZoneCalendar = new GregorianCalendar();
                        // With no offset, the ID becomes "GMTnull". TimeZone.getTimeZone does not
                        // understand that and returns GMT.
                        intermediateTimeZoneCalendar
                                .setTimeZone(TimeZone.getTimeZone("GMT" + tzone));
                        intermediateTimeZoneCalendar.setTimeInMillis(Long.parseLong(result));
                        // Setting the zone does not move the instant, so this is the same number
                        // that was parsed from group 2. The offset has no effect on the stored
                        // timestamp.
                        parsedLastUpdated = intermediateTimeZoneCalendar.getTimeInMillis();

                        // Each type is written to the database before it goes into the sorted
                        // list. A JSONException part-way through keeps the rows already inserted,
                        // and the returned list holds only those entries.
                        db.insertSourceType(typeName, typeDescription, parsedLastUpdated);

                        // This keeps sourceTypes sorted by description, ignoring case, as each
                        // entry arrives. The loop stops at the first entry that sorts strictly
                        // after the new one, so equal descriptions keep their arrival order. For
                        // example, with [Apple, Farm] already in the list, "cider" goes in at
                        // index 1.
                        int addIndex = 0;
                        for (SourceType typeToSearch : sourceTypes) {
                            if (typeToSearch.getDescription()
                                    .compareToIgnoreCase(typeDescription) > 0) {
                                break;
                            }
                            addIndex++;
                        }
                        sourceTypes.add(addIndex,
                                new SourceType(typeName,
                                        typeDescription,
                                        parsedLastUpdated));
                    }

                } catch (JSONException e) {

                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            db.close();

            return sourceTypes;
        }

        /*! @brief		Should be called after the async task has finished its background tasks
         * 				and alerts the current activity to reload the list of data.
         *
         *	@param		sourceTypes		Updated list of source types, which are sorted by description
         *
         *	@return		none
         *
         */
        @Override
        protected void onPostExecute(ArrayList<SourceType> sourceTypes) {
            // The list is null when another source-types task has already notified and removed the
            // key.
            ArrayList<H2HDataProviderListener> listeners = mActiveListenerMap.get("SOURCE_TYPES");
            if (listeners != null) {
                for (H2HDataProviderListener listener : listeners) {
                    if (listener != null) {
                        listener.sourceTypesUpdated(sourceTypes);
                    }
                }
            }
            mActiveListenerMap.remove("SOURCE_TYPES");
        }
    }


    /*****************************************************
     *
     *	@class	DownloadSourcesTask
     *
     *	@brief	Creates multiple threads to facilitate speedier downloading of multiple pages of sources
     *			from a list of source.
     *
     ******************************************************/
    public class DownloadSourcesTask extends AsyncTask<SourceType, Void, Void> {

        private volatile boolean mStop = false;
        private AtomicInteger mChunksComplete;
        private AtomicInteger mChunkCounter;
        private AtomicInteger mTotalChunks;


        private ProgressDialog pd;
        private SourceType mSourceType;
        private Vector<AgSource> mDownloadedSources;

        /*! @brief		Retrieves the application context to allow access to local resource files.
         *
         *	@return			Application context
         *
         */
        public Context appContext() {
            // This is the shared static context, which is null after resetContext.
            return mContext;
        }

        /*! @brief		Reduces the number of pending tasks that need to be executed on the queue by 1.
         *
         *	@return			Updated count of remaining pending tasks
         *
         */
        public int decrementChunkCounter() {
            // Starts at the total chunk count set in doInBackground.
            return mChunkCounter.decrementAndGet();
        }

        /*! @brief		Signals thread for the task that this task should stop executing
         *
         *	@return			No return value
         *
         */
        public void stopTask() {
            mStop = true;
        }

        // Collects a downloaded chunk of sources and updates the progress dialog
        public void addSources(ArrayList<AgSource> sources) {
            // mDownloadedSources is a Vector and the counters are AtomicIntegers, so calls from
            // several pool threads at once do not lose entries or counts.
            mDownloadedSources.addAll(sources);

            int i = mChunksComplete.incrementAndGet();

            // Integer division happens before Math.round, so the percentage is truncated. For
            // example, 2 of 3 chunks gives 200 / 3 = 66.
            int progress = Math.round(i * 100 / mTotalChunks.get());
            pd.setProgress(progress);
        }

        @Override
        protected Void doInBackground(SourceType... info) {

            // Only the first SourceType argument is used.
            mSourceType = info[0];

            mDownloadedSources = new Vector<AgSource>();

            long lastDownload = -1;

            // Check if last download of the same type is current; if so, don't do anything else
            H2HDBHelper db = new H2HDBHelper(mContext);
            Cursor c = db.loadSourceDownload(mSourceType.getAbbrev());
            c.moveToFirst();

            while (!c.isAfterLast()) {
                lastDownload =
                        c.getLong(c.getColumnIndex(
                                "DownloadTimestamp"));

                c.moveToNext();
            }

            c.close();

            // lastDownload keeps -1 when no download row exists, so any non-negative server
            // timestamp triggers a download. If there are several rows, the last one read decides.
            if (lastDownload >= mSourceType.getServerTimestamp()) {
                db.close();
            }
            // Otherwise, retrieve the source count and download the sources in chunks
            else {
                StringBuilder responseBody = new StringBuilder();
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet =
                        new HttpGet(mContext.getApplicationContext().getString(R.string.DATA_SOURCE_URL) +
                                "sourcecount/" + mSourceType.getAbbrev());

                try {
                    httpGet.addHeader(mContext.getApplicationContext().getString(R.string.TOKEN_NAME),
                            mContext.getApplicationContext().getString(R.string.TOKEN_VALUE));

                    httpGet.addHeader("Content-Type", "application/json;charset=utf-8");
                    httpGet.addHeader("Accept", "application/json");
                    httpGet.addHeader("Accept-Encoding", "gzip");
                    HttpResponse response = httpClient.execute(httpGet);
                    StatusLine statusLine = response.getStatusLine();
                    int statusCode = statusLine.getStatusCode();

                    if (statusCode == 200) {
                        HttpEntity entity = response.getEntity();
                        InputStream content = entity.getContent();

                        Header contentEncoding = response.getFirstHeader("Content-Encoding");
                        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                            content = new GZIPInputStream(content);
                        }

                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(content), 8192);

                        String line;
                        while ((line = reader.readLine()) != null) {
                            responseBody.append(line);
                        }

                        reader.close();
                    }

                    // The body of a successful reply is a bare integer count of sources of this
                    // type.
                    int sourceCount = Integer.parseInt(responseBody.toString());

                    // Calculate the number of pages (chunks) that will need to be retrieved
                    int chunkSize = 100;
                    // Pages of 100 sources, rounded up. For example, 250 sources gives 3 chunks,
                    // 200 gives 2, and 0 gives 0, in which case nothing is submitted below.
                    int chunks = (int) Math.ceil((double) sourceCount / chunkSize);

                    // Set number of chunks to be retrieved
                    mChunkCounter = new AtomicInteger(chunks);
                    mTotalChunks = new AtomicInteger(chunks);

                    // Chunks are downloaded on a fixed pool of 10 threads
                    int threadCount = 10;
                    ExecutorService ex = Executors.newFixedThreadPool(threadCount);

                    for (int i = 0; i < chunks; ++i) {
                        // Chunk indexes run from 0 to chunks - 1. At most 10 chunks run at the
                        // same time.
                        ex.submit(
                                new SourceRunnable(this, mSourceType, i));
                    }
                    // The submitted chunks still run; the pool's threads end after the last one.
                    ex.shutdown();

                    // With no chunk, no SourceRunnable is left to stop the task.
                    if (chunks == 0) {
                        stopTask();
                    }

                    // Wait until the task is signalled to stop
                    while (mStop == false) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    db.insertSourceDownload(mSourceType.getAbbrev(),
                            Calendar.getInstance().getTimeInMillis());
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    // A reply other than a count (any status but 200) downloads nothing.
                    e.printStackTrace();
                } finally {
                    db.close();
                }
            }

            return null;
        }

        /**
         * onPreExecute runs on the UI thread before doInBackground starts. That ensures
         * mChunksComplete and pd exist before any chunk can call addSources.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            mChunksComplete = new AtomicInteger(0);

            pd = new ProgressDialog(mContext);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.setProgress(0);
            pd.show();
        }
        @Override
        protected void onPostExecute(final Void parameter) {
            super.onPostExecute(parameter);

            final H2HDBHelper db = new H2HDBHelper(mContext);

            try {
                // Any failure while storing is swallowed. Listeners are still notified below, and
                // the dialog is still dismissed.
                db.insertSources(mDownloadedSources);
            } catch (Exception e) {

            }

            // The collected sources are released once they are stored, since this task object
            // keeps the Vector.
            mDownloadedSources.clear();

            ArrayList<H2HDataProviderListener> listeners = mActiveListenerMap.get("SOURCES_" + mSourceType.getAbbrev());
            if (listeners != null) {
                for (H2HDataProviderListener listener : listeners) {
                    if (listener != null) {
                        ArrayList<PartialBaseSource> sources = new ArrayList<PartialBaseSource>();
                        // Listeners receive an empty list. The downloaded sources reach them only
                        // through the database rows written above.
                        listener.sourcesUpdated(sources);
                    }
                }
            }
            mActiveListenerMap.remove("SOURCES_" + mSourceType.getAbbrev());

            // The bar is filled before dismiss so the dialog ends at 100 percent.
            pd.setProgress(100);
            pd.dismiss();
            db.close();
        }

        @Override
        protected void onProgressUpdate(Void... param) {
            super.onProgressUpdate(param);
        }
    }

    public class GetNearbyTask extends AsyncTask<Void, Void, Void> {
        private PartialBaseSource mSource;
        private ProgressDialog pd;

        GetNearbyTask(PartialBaseSource source) {
            mSource = source;
        }

        @Override
        protected Void doInBackground(Void... v) {
            // No background work is done here. The task only shows the dialog and then notifies
            // listeners with an empty list.
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(mContext);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.setProgress(0);
            pd.show();
        }

        @Override
        protected void onPostExecute(final Void parameter) {
            super.onPostExecute(parameter);

            ArrayList<H2HDataProviderListener> listeners = mActiveListenerMap.get("NEARBY");
            // getSourcesNearby registers this key just before execute; an earlier call's task may
            // already have removed it, so null is skipped.
            if (listeners != null) {
                for (H2HDataProviderListener listener : listeners) {
                    if (listener != null) {
                        ArrayList<PartialBaseSource> sources = new ArrayList<PartialBaseSource>();
                        listener.sourcesUpdated(sources);
                    }
                }
            }
            mActiveListenerMap.remove("NEARBY");

            pd.setProgress(100);
            pd.dismiss();
        }
    }

    public class GetFavoritesTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pd;

        @Override
        protected Void doInBackground(Void... v) {

            // No background work is done here. The task only shows the dialog and then notifies
            // with an empty list.
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(mContext);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.setProgress(0);
            pd.show();
        }

        @Override
        protected void onPostExecute(final Void parameter) {
            super.onPostExecute(parameter);

            ArrayList<H2HDataProviderListener> listeners = mActiveListenerMap.get("FAVORITES");
            // getFavorites(listener) registers this key just before execute; an earlier call's task
            // may already have removed it, so null is skipped.
            if (listeners != null) {
                for (H2HDataProviderListener listener : listeners) {
                    if (listener != null) {
                        ArrayList<PartialBaseSource> sources = new ArrayList<PartialBaseSource>();
                        listener.sourcesUpdated(sources);
                    }
                }
            }
            mActiveListenerMap.remove("FAVORITES");

            pd.setProgress(100);
            pd.dismiss();
        }
    }
}
