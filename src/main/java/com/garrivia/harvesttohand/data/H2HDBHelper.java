/*
 * Keeps the app's local SQLite data through Android's SQLiteOpenHelper: downloaded sources, a
 * separate copy of each favorited source, season image file names, a one-row lookup of the last
 * image id, source types, and per-type download timestamps. The framework calls onCreate the first
 * time the file is opened, which builds six tables and two indexes and then seeds them through
 * loadInitialData; onUpgrade drops everything and rebuilds it. Read methods return open Cursors
 * that the caller must close, while write methods get the writable database themselves. Source and
 * Favorites rows are linked through Source.FavoriteId, which markFavorite, unmarkFavorite,
 * removeFavorite and insertSources keep in step, with 0 meaning the source is not a favorite.
 */
package com.garrivia.harvesttohand.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrivia.harvesttohand.AgSource;
import com.garrivia.harvesttohand.MathHelper;

import java.util.Vector;

/**
 * The helper caches the database it opens, so getReadableDatabase and getWritableDatabase in these
 * methods hand back that connection and open it again after one of the db.close() calls below.
 */
public class H2HDBHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this number makes the framework call onUpgrade on existing installs, which drops
	 * every table, so favorites and downloaded sources are lost and only the seed data from
	 * loadInitialData comes back.
	 */
	private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "H2H.db";

    /**
     * Image rows pair a file name with a season number; the seed uses seasons 1 to 4, and the
     * table has no key, so the same file can be stored more than once.
     */
    private static final String IMAGE_TABLE_NAME = "Image";
    private static final String IMAGE_COL_FILE_NAME = "FileName";
    private static final String IMAGE_COL_SEASON = "Season";
    
    /**
     * Lookup holds the single row seeded with 0 in loadInitialData; insertImage updates it with no
     * WHERE clause, so it depends on there being exactly that one row.
     */
    private static final String LOOKUP_TABLE_NAME = "Lookup";
    private static final String LOOKUP_COL_LAST_IMAGE_ID = "LastImageId";
    
    /**
     * Source types are keyed by Abbreviation, so each abbreviation has at most one row and
     * insertSourceType overwrites an existing one.
     */
    private static final String SOURCE_TYPE_TABLE_NAME = "SourceType";
    private static final String SOURCE_TYPE_COL_ABBREV = "Abbreviation";
    private static final String SOURCE_TYPE_COL_DESCRIP = "Description";
    private static final String SOURCE_TYPE_COL_SERVER_TIMESTAMP = "ServerTimestamp";

    /**
     * One row per source type, keyed by Type, recording when that type was last downloaded.
     */
    private static final String SOURCE_DOWNLOAD_TABLE_NAME = "SourceDownload";
    private static final String SOURCE_DOWNLOAD_COL_TYPE = "Type";
    private static final String SOURCE_DOWNLOAD_COL_DOWNLOAD_TIMESTAMP = "DownloadTimestamp";
    
    /**
     * Source rows are keyed by a SourceId that the caller supplies rather than one the database
     * generates, so writing the same id again replaces the row.
     */
    private static final String SOURCE_TABLE_NAME = "Source";
    private static final String SOURCE_COL_SOURCE_ID = "SourceId";
    private static final String SOURCE_COL_SOURCE_TYPE = "SourceType";
    private static final String SOURCE_COL_NAME = "Name";
    private static final String SOURCE_COL_ADDRESS_1 = "Address1";
    private static final String SOURCE_COL_ADDRESS_2 = "Address2";
    private static final String SOURCE_COL_CITY = "City";
    private static final String SOURCE_COL_STATE = "State";
    private static final String SOURCE_COL_ZIP = "Zip";
    private static final String SOURCE_COL_CONTACT_NAME = "ContactName";
    private static final String SOURCE_COL_CONTACT_EMAIL = "ContactEmail";
    private static final String SOURCE_COL_CONTACT_PHONE = "ContactPhone";
    private static final String SOURCE_COL_DATA_SOURCE = "DataSource";
    private static final String SOURCE_COL_DETAILS = "Details";
    private static final String SOURCE_COL_URL = "Url";
    private static final String SOURCE_COL_LATITUDE = "Latitude";
    private static final String SOURCE_COL_LONGITUDE = "Longitude";
    /**
     * Holds the Favorites row id while the source is a favorite and 0 otherwise; insertSources
     * treats only values above 0 as a link.
     */
    private static final String SOURCE_COL_FAVORITE_ID = "FavoriteId";
    private static final String SOURCE_COL_EVENT_NAME = "EventName";
    private static final String SOURCE_COL_START_DATE = "StartDate";
    private static final String SOURCE_COL_END_DATE = "EndDate";
    
    /**
     * These indexes speed the lookups by FavoriteId in removeFavorite and by SourceType in
     * loadSourcesInfo.
     */
    private static final String SOURCE_TAB_FAVORITE_INDEX = "IXSourceFavoriteId";
    private static final String SOURCE_TAB_SOURCE_TYPE_INDEX = "IXSourceSourceType";
    
    /**
     * Favorites keeps its own copy of the source columns, minus SourceId, so a favorite can still
     * be read through loadFavorite even when no Source row points to it.
     */
    private static final String FAVORITES_TABLE_NAME = "Favorites";
    /**
     * With AUTOINCREMENT, SQLite never reuses an id after its row is deleted, so a FavoriteId left
     * behind in Source cannot match a later, unrelated favorite created by markFavorite.
     */
    private static final String FAVORITES_COL_FAVORITE_ID = "FavoriteId";
    private static final String FAVORITES_COL_SOURCE_TYPE = "SourceType";
    private static final String FAVORITES_COL_NAME = "Name";
    private static final String FAVORITES_COL_ADDRESS_1 = "Address1";
    private static final String FAVORITES_COL_ADDRESS_2 = "Address2";
    private static final String FAVORITES_COL_CITY = "City";
    private static final String FAVORITES_COL_STATE = "State";
    private static final String FAVORITES_COL_ZIP = "Zip";
    private static final String FAVORITES_COL_CONTACT_NAME = "ContactName";
    private static final String FAVORITES_COL_CONTACT_EMAIL = "ContactEmail";
    private static final String FAVORITES_COL_CONTACT_PHONE = "ContactPhone";
    private static final String FAVORITES_COL_DATA_SOURCE = "DataSource";
    private static final String FAVORITES_COL_DETAILS = "Details";
    private static final String FAVORITES_COL_URL = "Url";
    private static final String FAVORITES_COL_LATITUDE = "Latitude";
    private static final String FAVORITES_COL_LONGITUDE = "Longitude";
    private static final String FAVORITES_COL_EVENT_NAME = "EventName";
    private static final String FAVORITES_COL_START_DATE = "StartDate";
    private static final String FAVORITES_COL_END_DATE = "EndDate";

    /**
     * Nothing is opened here; the file is created or opened lazily on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public H2HDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, when the database file does not yet exist. Tables come first, then the indexes
     * that reference Source, then the seed rows that need those tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + IMAGE_TABLE_NAME + " (" +
        			IMAGE_COL_FILE_NAME + " TEXT, " +
        			IMAGE_COL_SEASON + " INTEGER);");
        db.execSQL("CREATE TABLE " + LOOKUP_TABLE_NAME + " (" +
						LOOKUP_COL_LAST_IMAGE_ID + " INTEGER);");
        db.execSQL("CREATE TABLE " + SOURCE_TYPE_TABLE_NAME + " (" +
						SOURCE_TYPE_COL_ABBREV + " TEXT PRIMARY KEY, " +
						SOURCE_TYPE_COL_DESCRIP + " TEXT, " +
				        SOURCE_TYPE_COL_SERVER_TIMESTAMP + " INTEGER);");
        db.execSQL("CREATE TABLE " + SOURCE_DOWNLOAD_TABLE_NAME + " (" +
						SOURCE_DOWNLOAD_COL_TYPE + " TEXT PRIMARY KEY, " +
						SOURCE_DOWNLOAD_COL_DOWNLOAD_TIMESTAMP + " INTEGER);");
        db.execSQL("CREATE TABLE " + SOURCE_TABLE_NAME + " (" +
						SOURCE_COL_SOURCE_ID + " INTEGER PRIMARY KEY, " + 
						SOURCE_COL_SOURCE_TYPE + " TEXT, " +
						SOURCE_COL_NAME + " TEXT, " +
						SOURCE_COL_ADDRESS_1 + " TEXT, " +
						SOURCE_COL_ADDRESS_2 + " TEXT, " +
						SOURCE_COL_CITY + " TEXT, " +
						SOURCE_COL_STATE + " TEXT, " +
						SOURCE_COL_ZIP + " TEXT, " +
						SOURCE_COL_CONTACT_NAME + " TEXT, " +
						SOURCE_COL_CONTACT_EMAIL + " TEXT, " +
						SOURCE_COL_CONTACT_PHONE + " TEXT, " +
						SOURCE_COL_DATA_SOURCE + " TEXT, " +
						SOURCE_COL_DETAILS + " TEXT, " +
						SOURCE_COL_URL + " TEXT, " +
						SOURCE_COL_LATITUDE + " REAL, " +
						SOURCE_COL_LONGITUDE + " REAL, " +
						SOURCE_COL_FAVORITE_ID + " INTEGER, " + 
						SOURCE_COL_EVENT_NAME + " TEXT, " +
						SOURCE_COL_START_DATE + " INTEGER, " +
						SOURCE_COL_END_DATE + " INTEGER" +
				");");
        db.execSQL("CREATE TABLE " + FAVORITES_TABLE_NAME + " (" +
						FAVORITES_COL_FAVORITE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						FAVORITES_COL_SOURCE_TYPE + " TEXT, " +
						FAVORITES_COL_NAME + " TEXT, " +
						FAVORITES_COL_ADDRESS_1 + " TEXT, " +
						FAVORITES_COL_ADDRESS_2 + " TEXT, " +
						FAVORITES_COL_CITY + " TEXT, " +
						FAVORITES_COL_STATE + " TEXT, " +
						FAVORITES_COL_ZIP + " TEXT, " +
						FAVORITES_COL_CONTACT_NAME + " TEXT, " +
						FAVORITES_COL_CONTACT_EMAIL + " TEXT, " +
						FAVORITES_COL_CONTACT_PHONE + " TEXT, " +
						FAVORITES_COL_DATA_SOURCE + " TEXT, " +
						FAVORITES_COL_DETAILS + " TEXT, " +
						FAVORITES_COL_URL + " TEXT, " +
						FAVORITES_COL_LATITUDE + " REAL, " +
						FAVORITES_COL_LONGITUDE + " REAL, " +
						FAVORITES_COL_EVENT_NAME + " TEXT, " +
						FAVORITES_COL_START_DATE + " INTEGER, " +
						FAVORITES_COL_END_DATE + " INTEGER" +
				");");
        // Both indexes are on Source columns used in WHERE clauses: FavoriteId by removeFavorite
        // and SourceType by loadSourcesInfo.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + SOURCE_TAB_FAVORITE_INDEX + " ON " + SOURCE_TABLE_NAME +
        			"(" + SOURCE_COL_FAVORITE_ID + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + SOURCE_TAB_SOURCE_TYPE_INDEX + " ON " + SOURCE_TABLE_NAME +
    			"(" + SOURCE_COL_SOURCE_TYPE + ");");
        // Seeding uses the db passed in; calling getWritableDatabase while onCreate is still
        // running would make the helper throw, because the database is still being opened.
        loadInitialData(db);
    }
    
    /**
     * The old and new version numbers are ignored: every table is dropped and onCreate rebuilds
     * the schema and seed data from scratch.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	db.execSQL("DROP INDEX IF EXISTS " + SOURCE_TAB_FAVORITE_INDEX);
    	db.execSQL("DROP TABLE IF EXISTS " + IMAGE_TABLE_NAME);
    	db.execSQL("DROP TABLE IF EXISTS " + LOOKUP_TABLE_NAME);
    	db.execSQL("DROP TABLE IF EXISTS " + SOURCE_TYPE_TABLE_NAME);
    	db.execSQL("DROP TABLE IF EXISTS " + SOURCE_DOWNLOAD_TABLE_NAME);
    	// Dropping Source also removes both of its indexes in SQLite, so onCreate can create them
    	// again.
    	db.execSQL("DROP TABLE IF EXISTS " + SOURCE_TABLE_NAME);
    	db.execSQL("DROP TABLE IF EXISTS " + FAVORITES_TABLE_NAME);
    	onCreate(db);
    }

    /**
     * Seeds one Lookup row with 0, the source type "E" described as "Events" with a server
     * timestamp of 0, and twelve image rows, three for each season 1 to 4.
     */
    private void loadInitialData(SQLiteDatabase db) {
    	// insert initial value
    	ContentValues lcv = new ContentValues();
    	lcv.put(LOOKUP_COL_LAST_IMAGE_ID, 0);
    	db.insert(LOOKUP_TABLE_NAME, null, lcv);
    	
    	ContentValues scv = new ContentValues();
    	scv.put(SOURCE_TYPE_COL_ABBREV, "E");
    	scv.put(SOURCE_TYPE_COL_DESCRIP, "Events");
    	scv.put(SOURCE_TYPE_COL_SERVER_TIMESTAMP, 0);
    	db.insert(SOURCE_TYPE_TABLE_NAME, null, scv);

    	// insert existing image paths
    	ContentValues ccv = new ContentValues();
    	ccv.put(IMAGE_COL_FILE_NAME, "spring1.png");
    	ccv.put(IMAGE_COL_SEASON, 1);
    	db.insert(IMAGE_TABLE_NAME, null, ccv);
    	ccv.put(IMAGE_COL_FILE_NAME, "spring2.png");
    	ccv.put(IMAGE_COL_SEASON, 1);
    	db.insert(IMAGE_TABLE_NAME, null, ccv);
    	ccv.put(IMAGE_COL_FILE_NAME, "spring3.png");
    	ccv.put(IMAGE_COL_SEASON, 1);
    	db.insert(IMAGE_TABLE_NAME, null, ccv);
    	ccv.put(IMAGE_COL_FILE_NAME, "summer1.png");
    	ccv.put(IMAGE_COL_SEASON, 2);
    	db.insert(IMAGE_TABLE_NAME, null, ccv);
    	ccv.put(IMAGE_COL_FILE_NAME, "summer2.png");
    	ccv.put(IMAGE_COL_SEASON, 2);
    	db.insert(IMAGE_TABLE_NAME, null, ccv);
    	ccv.put(IMAGE_COL_FILE_NAME, "summer3.png");
    	ccv.put(IMAGE_COL_SEASON, 2);
    	db.insert(IMAGE_TABLE_NAME, null, ccv);
    	ccv.put(IMAGE_COL_FILE_NAME, "fall1.png");
    	ccv.put(IMAGE_COL_SEASON, 3);
    	db.insert(IMAGE_TABLE_NAME, null, ccv);
    	ccv.put(IMAGE_COL_FILE_NAME, "fall2.png");
    	ccv.put(IMAGE_COL_SEASON, 3);
    	db.insert(IMAGE_TABLE_NAME, null, ccv);
    	ccv.put(IMAGE_COL_FILE_NAME, "fall3.png");
    	ccv.put(IMAGE_COL_SEASON, 3);
    	db.insert(IMAGE_TABLE_NAME, null, ccv);
    	ccv.put(IMAGE_COL_FILE_NAME, "winter1.png");
    	ccv.put(IMAGE_COL_SEASON, 4);
    	db.insert(IMAGE_TABLE_NAME, null, ccv);
    	ccv.put(IMAGE_COL_FILE_NAME, "winter2.png");
    	ccv.put(IMAGE_COL_SEASON, 4);
    	db.insert(IMAGE_TABLE_NAME, null, ccv);
    	ccv.put(IMAGE_COL_FILE_NAME, "winter3.png");
    	ccv.put(IMAGE_COL_SEASON, 4);
    	db.insert(IMAGE_TABLE_NAME, null, ccv);
    }
    
    /**
     * Returns summary columns for the favorites of one source type, in no guaranteed order; the
     * type is bound as a parameter rather than concatenated into the SQL.
     */
    public Cursor loadFavorites(String sourceType) {
    	SQLiteDatabase db = getReadableDatabase();
    	return db.rawQuery(	"SELECT " +
							FAVORITES_COL_FAVORITE_ID + ", " +
							FAVORITES_COL_SOURCE_TYPE + ", " +
							FAVORITES_COL_NAME + ", " +
    						FAVORITES_COL_CITY + ", " +
    						FAVORITES_COL_STATE + ", " +
							FAVORITES_COL_EVENT_NAME + ", " +
							FAVORITES_COL_START_DATE + ", " +
							FAVORITES_COL_END_DATE + ", " +
							FAVORITES_COL_LATITUDE + ", " +
							FAVORITES_COL_LONGITUDE + " " +
    						"FROM " + FAVORITES_TABLE_NAME + " " + 
    						"WHERE " + FAVORITES_COL_SOURCE_TYPE + " = ?", new String[] { sourceType });
    }
    
    /**
     * Same columns as the typed overload but for every type; the empty argument array matches a
     * query with no placeholders.
     */
    public Cursor loadFavorites() {
    	SQLiteDatabase db = getReadableDatabase();
    	return db.rawQuery(	"SELECT " +
							FAVORITES_COL_FAVORITE_ID + ", " +
							FAVORITES_COL_SOURCE_TYPE + ", " +
							FAVORITES_COL_NAME + ", " +
    						FAVORITES_COL_CITY + ", " +
    						FAVORITES_COL_STATE + ", " +
							FAVORITES_COL_EVENT_NAME + ", " +
							FAVORITES_COL_START_DATE + ", " +
							FAVORITES_COL_END_DATE + ", " +
							FAVORITES_COL_LATITUDE + ", " +
							FAVORITES_COL_LONGITUDE + " " +
    						"FROM " + FAVORITES_TABLE_NAME, new String[] {  });
    }
    
    /**
     * SourceId is selected twice: once as _id, which Android's CursorAdapter requires, and once
     * under its own name for readers that look the column up by name.
     */
    public Cursor loadSourcesInfo(String sourceType) {
    	SQLiteDatabase db = getReadableDatabase();
    	return db.rawQuery(	"SELECT " + 
    						 SOURCE_COL_SOURCE_ID + " AS _id, " + 
    						 SOURCE_COL_SOURCE_ID + ", " + 
    						 SOURCE_COL_SOURCE_TYPE + ", " + 
    						 SOURCE_COL_NAME + ", " + 
    						 SOURCE_COL_EVENT_NAME + ", " +
    						 SOURCE_COL_START_DATE + ", " +
    						 SOURCE_COL_END_DATE + ", " +
    						 SOURCE_COL_LATITUDE + ", " + 
    						 SOURCE_COL_LONGITUDE + ", " + 
    						 SOURCE_COL_FAVORITE_ID + " " +
							"FROM " + SOURCE_TABLE_NAME + " " + 
							"WHERE " + SOURCE_COL_SOURCE_TYPE + " = ?", new String[] { sourceType });
    }
    
    /**
     * Finds sources inside a rectangle around the given point, excluding the current source, and
     * returns the same columns as loadSourcesInfo, including the _id alias.
     */
    public Cursor loadSourcesNearby(double latitude, double longitude, long currentSourceId) {
    	// search box of 25 miles around the given location
    	double deltaLatitude = MathHelper.getLatDeltaForMiles(25.0);
		double deltaLongitude = MathHelper.getLngDeltaForMiles(25.0, latitude);
		double minLongitude = longitude - deltaLongitude;
		double maxLongitude = longitude + deltaLongitude;
		double minLatitude = latitude - deltaLatitude;
		double maxLatitude = latitude + deltaLatitude;
		SQLiteDatabase db = getReadableDatabase();
		// The bounds are bound as strings, but SQLite applies the REAL affinity of the Latitude
		// and Longitude columns, so the comparisons are numeric. Rows whose FavoriteId is NULL
		// fail the != test and are left out; rows written by insertSource always carry a number
		// there.
		return db.rawQuery(	"SELECT " + 
				 SOURCE_COL_SOURCE_ID + " AS _id, " + 
				 SOURCE_COL_SOURCE_ID + ", " + 
				 SOURCE_COL_SOURCE_TYPE + ", " + 
				 SOURCE_COL_NAME + ", " + 
				 SOURCE_COL_EVENT_NAME + ", " +
				 SOURCE_COL_START_DATE + ", " +
				 SOURCE_COL_END_DATE + ", " +
				 SOURCE_COL_LATITUDE + ", " + 
				 SOURCE_COL_LONGITUDE + ", " + 
				 SOURCE_COL_FAVORITE_ID + " " +
				"FROM " + SOURCE_TABLE_NAME + " " + 
				"WHERE " + SOURCE_COL_LONGITUDE + " >= ? " + 
				"and " + SOURCE_COL_LONGITUDE + " <= ? " + 
				"and " + SOURCE_COL_LATITUDE + " >= ? " + 
				"and " + SOURCE_COL_LATITUDE + " <= ? " + 
				"and " + SOURCE_COL_SOURCE_ID + " != ? " +
				"AND " + SOURCE_COL_FAVORITE_ID + " != ?",
				new String[] { Double.toString(minLongitude), Double.toString(maxLongitude), 
							   Double.toString(minLatitude), Double.toString(maxLatitude),
							   Long.toString(currentSourceId), Long.toString(currentSourceId)});
    }
    
    /**
     * SourceId is the primary key, so the cursor has one row, or none when the id is unknown; the
     * caller must check moveToFirst.
     */
    public Cursor loadSource(long sourceId) {
    	SQLiteDatabase db = getReadableDatabase();
    	return db.rawQuery(	"SELECT " +
    			 			SOURCE_COL_SOURCE_ID + ", " + 
    			 			SOURCE_COL_SOURCE_TYPE + ", " + 
    			 			SOURCE_COL_NAME + ", " +
    			 			SOURCE_COL_ADDRESS_1 + ", " +
    			 			SOURCE_COL_ADDRESS_2 + ", " +
    			 			SOURCE_COL_CITY + ", " +
    			 			SOURCE_COL_STATE + ", " +
    			 			SOURCE_COL_ZIP + ", " +
    			 			SOURCE_COL_CONTACT_NAME + ", " +
    			 			SOURCE_COL_CONTACT_EMAIL + ", " +
    			 			SOURCE_COL_CONTACT_PHONE + ", " +
    			 			SOURCE_COL_DATA_SOURCE + ", " +
    			 			SOURCE_COL_DETAILS + ", " +
    			 			SOURCE_COL_URL + ", " + 
    			 			SOURCE_COL_LATITUDE + ", " + 
    			 			SOURCE_COL_LONGITUDE + ", " + 
    			 			SOURCE_COL_FAVORITE_ID + ", " +
    			 			SOURCE_COL_EVENT_NAME + ", " +
    			 			SOURCE_COL_START_DATE + ", " +
    			 			SOURCE_COL_END_DATE + " " +
						"FROM " + SOURCE_TABLE_NAME + " " + 
						"WHERE " + SOURCE_COL_SOURCE_ID + " = ?", new String[] { Long.toString(sourceId) });
    }
    
    /**
     * Returns all stored columns of one favorite, so a favorite can be shown even when no Source
     * row links to it; the cursor is empty for an unknown id.
     */
    public Cursor loadFavorite(long favoriteId) {
    	SQLiteDatabase db = getReadableDatabase();
    	return db.rawQuery(	"SELECT " +
    			FAVORITES_COL_FAVORITE_ID + ", " + 
			 			FAVORITES_COL_SOURCE_TYPE + ", " + 
			 			FAVORITES_COL_NAME + ", " +
			 			FAVORITES_COL_ADDRESS_1 + ", " +
			 			FAVORITES_COL_ADDRESS_2 + ", " +
			 			FAVORITES_COL_CITY + ", " +
			 			FAVORITES_COL_STATE + ", " +
			 			FAVORITES_COL_ZIP + ", " +
			 			FAVORITES_COL_CONTACT_NAME + ", " +
			 			FAVORITES_COL_CONTACT_EMAIL + ", " +
			 			FAVORITES_COL_CONTACT_PHONE + ", " +
			 			FAVORITES_COL_DATA_SOURCE + ", " +
			 			FAVORITES_COL_DETAILS + ", " +
			 			FAVORITES_COL_URL + ", " + 
			 			FAVORITES_COL_LATITUDE + ", " + 
			 			FAVORITES_COL_LONGITUDE + ", " + 
			 			FAVORITES_COL_EVENT_NAME + ", " +
			 			FAVORITES_COL_START_DATE + ", " +
			 			FAVORITES_COL_END_DATE + " " +
		"FROM " + FAVORITES_TABLE_NAME + " " + 
		"WHERE " + FAVORITES_COL_FAVORITE_ID + " = ?", new String[] { Long.toString(favoriteId) });
    }
    
    /**
     * Writes one source with INSERT OR REPLACE on SourceId, so an existing row is overwritten in
     * full, including FavoriteId; the caller must pass the current link or it is lost.
     */
    public void insertSource(long sourceId, String sourceType, String name, String address1,
			    			String address2, String city, String state, String zip, 
			    			String contactName, String contactEmail, String contactPhone, 
			    			String dataSource, String details, String url, 
							double latitude, double longitude, long favoriteId, String eventName, 
							long startDate, long endDate)  {
    	SQLiteDatabase db = getWritableDatabase();
    	ContentValues cv = new ContentValues();
    	cv.put(SOURCE_COL_SOURCE_ID, sourceId);
    	cv.put(SOURCE_COL_SOURCE_TYPE, sourceType);
    	cv.put(SOURCE_COL_NAME, name);
    	cv.put(SOURCE_COL_ADDRESS_1, address1);
    	cv.put(SOURCE_COL_ADDRESS_2, address2);
    	cv.put(SOURCE_COL_CITY, city);
    	cv.put(SOURCE_COL_STATE, state);
    	cv.put(SOURCE_COL_ZIP, zip);
    	cv.put(SOURCE_COL_CONTACT_NAME, contactName);
    	cv.put(SOURCE_COL_CONTACT_EMAIL, contactEmail);
    	cv.put(SOURCE_COL_CONTACT_PHONE, contactPhone);
    	cv.put(SOURCE_COL_DATA_SOURCE, dataSource);
    	cv.put(SOURCE_COL_DETAILS, details);
    	cv.put(SOURCE_COL_URL, url);
    	cv.put(SOURCE_COL_LATITUDE, latitude);
    	cv.put(SOURCE_COL_LONGITUDE, longitude);
    	cv.put(SOURCE_COL_FAVORITE_ID, favoriteId);
    	cv.put(SOURCE_COL_EVENT_NAME, eventName);
    	cv.put(SOURCE_COL_START_DATE, startDate);
    	cv.put(SOURCE_COL_END_DATE, endDate);
    	// replace returns -1 on failure, which is ignored here.
    	db.replace(SOURCE_TABLE_NAME, null, cv);
    	db.close();
    }
    
    /**
     * Copies a Source row into a new Favorites row and points the source at it. The source must
     * already exist: on an empty cursor moveToFirst returns false and the first getString call
     * throws.
     */
    public long markFavorite(long sourceId)  {
    	SQLiteDatabase db = getWritableDatabase();
    	
    	// copy data from source row into favorite row
    	Cursor sc = db.rawQuery(
    			"SELECT " +
    			SOURCE_COL_SOURCE_ID + ", " + 
    			SOURCE_COL_SOURCE_TYPE + ", " + 
    			SOURCE_COL_NAME + ", " +
    			SOURCE_COL_ADDRESS_1 + ", " +
    			SOURCE_COL_ADDRESS_2 + ", " +
    			SOURCE_COL_CITY + ", " +
    			SOURCE_COL_STATE + ", " +
    			SOURCE_COL_ZIP + ", " +
    			SOURCE_COL_CONTACT_NAME + ", " +
    			SOURCE_COL_CONTACT_EMAIL + ", " +
    			SOURCE_COL_CONTACT_PHONE + ", " +
    			SOURCE_COL_DATA_SOURCE + ", " +
    			SOURCE_COL_DETAILS + ", " +
    			SOURCE_COL_URL + ", " + 
    			SOURCE_COL_LATITUDE + ", " + 
    			SOURCE_COL_LONGITUDE + ", " + 
    			SOURCE_COL_FAVORITE_ID + ", " +
    			SOURCE_COL_EVENT_NAME + ", " +
    			SOURCE_COL_START_DATE + ", " +
    			SOURCE_COL_END_DATE + " " +
    			 "FROM " + SOURCE_TABLE_NAME + " " +
    			 "WHERE " + SOURCE_COL_SOURCE_ID + " = ?", 
    			new String[] { Long.toString(sourceId) });
    	sc.moveToFirst();
    	
    	// FavoriteId is not put, so AUTOINCREMENT assigns the next id. Because an INTEGER PRIMARY
    	// KEY is the rowid, the value replace returns is that FavoriteId; for example, the first
    	// favorite gets 1 and the Source row is then updated to 1.
    	ContentValues icv = new ContentValues();
    	icv.put(FAVORITES_COL_SOURCE_TYPE, sc.getString(sc.getColumnIndex(SOURCE_COL_SOURCE_TYPE)));
    	icv.put(FAVORITES_COL_NAME, sc.getString(sc.getColumnIndex(SOURCE_COL_NAME)));
    	icv.put(FAVORITES_COL_ADDRESS_1, sc.getString(sc.getColumnIndex(SOURCE_COL_ADDRESS_1)));
    	icv.put(FAVORITES_COL_ADDRESS_2, sc.getString(sc.getColumnIndex(SOURCE_COL_ADDRESS_2)));
    	icv.put(FAVORITES_COL_CITY, sc.getString(sc.getColumnIndex(SOURCE_COL_CITY)));
    	icv.put(FAVORITES_COL_STATE, sc.getString(sc.getColumnIndex(SOURCE_COL_STATE)));
    	icv.put(FAVORITES_COL_ZIP, sc.getString(sc.getColumnIndex(SOURCE_COL_ZIP)));
    	icv.put(FAVORITES_COL_CONTACT_NAME, sc.getString(sc.getColumnIndex(SOURCE_COL_CONTACT_NAME)));
    	icv.put(FAVORITES_COL_CONTACT_EMAIL, sc.getString(sc.getColumnIndex(SOURCE_COL_CONTACT_EMAIL)));
    	icv.put(FAVORITES_COL_CONTACT_PHONE, sc.getString(sc.getColumnIndex(SOURCE_COL_CONTACT_PHONE)));
    	icv.put(FAVORITES_COL_DATA_SOURCE, sc.getString(sc.getColumnIndex(SOURCE_COL_DATA_SOURCE)));
    	icv.put(FAVORITES_COL_DETAILS, sc.getString(sc.getColumnIndex(SOURCE_COL_DETAILS)));
    	icv.put(FAVORITES_COL_URL, sc.getString(sc.getColumnIndex(SOURCE_COL_URL)));
    	icv.put(FAVORITES_COL_LATITUDE, sc.getDouble(sc.getColumnIndex(SOURCE_COL_LATITUDE)));
    	icv.put(FAVORITES_COL_LONGITUDE, sc.getDouble(sc.getColumnIndex(SOURCE_COL_LONGITUDE)));
    	icv.put(FAVORITES_COL_EVENT_NAME, sc.getString(sc.getColumnIndex(SOURCE_COL_EVENT_NAME)));
    	icv.put(FAVORITES_COL_START_DATE, sc.getLong(sc.getColumnIndex(SOURCE_COL_START_DATE)));
    	icv.put(FAVORITES_COL_END_DATE, sc.getLong(sc.getColumnIndex(SOURCE_COL_END_DATE)));
    	// replace returns the new row id, or -1 if the insert fails.
    	long favoriteId = db.replace(FAVORITES_TABLE_NAME, null, icv);
    	
    	// update source row with new favorite row id
    	ContentValues ucv = new ContentValues();
    	ucv.put(SOURCE_COL_FAVORITE_ID, favoriteId);
    	db.update(SOURCE_TABLE_NAME, ucv, SOURCE_COL_SOURCE_ID + "=?", new String[] { Long.toString(sourceId) });
    	
    	// The cursor is closed only after all of its values have been copied, and before the
    	// database is closed.
    	sc.close();
    	db.close();
    	return favoriteId;
    }
    
    /**
     * Removes the favorite linked to a source and resets the link to 0. If FavoriteId is already
     * 0, the delete matches nothing, because AUTOINCREMENT ids start at 1; the source row must
     * exist, or reading the empty cursor throws.
     */
    public void unmarkFavorite(long sourceId)  {
    	SQLiteDatabase db = getWritableDatabase();
    	
    	Cursor sc = db.rawQuery("SELECT " +
    			SOURCE_COL_FAVORITE_ID + " " +
   			 	"FROM " + SOURCE_TABLE_NAME + " " +
   			 	"WHERE " + SOURCE_COL_SOURCE_ID + " = ?", 
   			 	new String[] { Long.toString(sourceId) });
    	sc.moveToFirst();
    	long favoriteId = sc.getLong(sc.getColumnIndex(SOURCE_COL_FAVORITE_ID));
    	
    	db.delete(FAVORITES_TABLE_NAME, 
    			FAVORITES_COL_FAVORITE_ID + "=?", 
    			new String[] { Long.toString(favoriteId) });
    	
    	ContentValues ucv = new ContentValues();
    	ucv.put(SOURCE_COL_FAVORITE_ID, 0);
    	db.update(SOURCE_TABLE_NAME, ucv, 
    			SOURCE_COL_SOURCE_ID + "=?", 
    			new String[] { Long.toString(sourceId) });
    	
    	sc.close();
    	db.close();
    }
    
    /**
     * Works from the favorite's side, for favorites shown without their source: deletes the row,
     * then clears every Source row that points to it, which may be none if that source is not
     * downloaded.
     */
    public void removeFavorite(long favoriteId)  {
    	SQLiteDatabase db = getWritableDatabase();
    	
    	// remove favorite from favorites table
    	db.delete(FAVORITES_TABLE_NAME, 
    			FAVORITES_COL_FAVORITE_ID + "=?", 
    			new String[] { Long.toString(favoriteId) });
    	
    	// update source to remove favorite
    	ContentValues ucv = new ContentValues();
    	ucv.put(SOURCE_COL_FAVORITE_ID, 0);
    	db.update(SOURCE_TABLE_NAME, ucv, 
    			SOURCE_COL_FAVORITE_ID + "=?", 
    			new String[] { Long.toString(favoriteId) });
    	
    	db.close();
    }
    
    /**
     * COUNT(*) always yields exactly one row, so moveToFirst and getInt(0) need no empty check.
     */
    public boolean favoriteExists(long favoriteId)  {
    	// Returns true only when a Favorites row with this id exists, and closes the database
    	// before returning.
    	SQLiteDatabase db = getReadableDatabase();
    	
    	Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + FAVORITES_TABLE_NAME + " WHERE " + FAVORITES_COL_FAVORITE_ID + "=?", 
    			new String[] { Long.toString(favoriteId) });
    	cursor.moveToFirst();
    	int rowCount = cursor.getInt(0);
    	cursor.close();
    	db.close();
    	return rowCount > 0;
    }
    
    /**
     * Bulk-writes downloaded sources with INSERT OR REPLACE and, for each one that carries a
     * positive favorite id, rewrites the matching Favorites row under that same id so the stored
     * copy picks up the new data. An empty vector commits an empty transaction.
     */
    public void insertSources(Vector<AgSource> sources) {
    	SQLiteDatabase db = getWritableDatabase();
    	DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, SOURCE_TABLE_NAME);
    	// Column positions are looked up once, before the loop, so each row only binds values by
    	// index.
    	final int sourceIdCol = ih.getColumnIndex(SOURCE_COL_SOURCE_ID);
    	final int sourceTypeCol = ih.getColumnIndex(SOURCE_COL_SOURCE_TYPE);
    	final int nameCol = ih.getColumnIndex(SOURCE_COL_NAME);
    	final int addr1Col = ih.getColumnIndex(SOURCE_COL_ADDRESS_1);
    	final int addr2Col = ih.getColumnIndex(SOURCE_COL_ADDRESS_2);
    	final int cityCol = ih.getColumnIndex(SOURCE_COL_CITY);
    	final int stateCol = ih.getColumnIndex(SOURCE_COL_STATE);
    	final int zipCol = ih.getColumnIndex(SOURCE_COL_ZIP);
    	final int conNameCol = ih.getColumnIndex(SOURCE_COL_CONTACT_NAME);
    	final int conEmailCol = ih.getColumnIndex(SOURCE_COL_CONTACT_EMAIL);
    	final int conPhoneCol = ih.getColumnIndex(SOURCE_COL_CONTACT_PHONE);
    	final int dataSourceCol = ih.getColumnIndex(SOURCE_COL_DATA_SOURCE);
    	final int detailsCol = ih.getColumnIndex(SOURCE_COL_DETAILS);
    	final int urlCol = ih.getColumnIndex(SOURCE_COL_URL);
    	final int latitudeCol = ih.getColumnIndex(SOURCE_COL_LATITUDE);
    	final int longitudeCol = ih.getColumnIndex(SOURCE_COL_LONGITUDE);
    	final int favIdCol = ih.getColumnIndex(SOURCE_COL_FAVORITE_ID);
    	final int eventNameCol = ih.getColumnIndex(SOURCE_COL_EVENT_NAME);
    	final int startDateCol = ih.getColumnIndex(SOURCE_COL_START_DATE);
    	final int endDateCol = ih.getColumnIndex(SOURCE_COL_END_DATE);

    	DatabaseUtils.InsertHelper fh = new DatabaseUtils.InsertHelper(db, FAVORITES_TABLE_NAME);
    	final int favFavIdCol = fh.getColumnIndex(FAVORITES_COL_FAVORITE_ID);
    	final int favSourceTypeCol = fh.getColumnIndex(FAVORITES_COL_SOURCE_TYPE);
    	final int favNameCol = fh.getColumnIndex(FAVORITES_COL_NAME);
    	final int favAddr1Col = fh.getColumnIndex(FAVORITES_COL_ADDRESS_1);
    	final int favAddr2Col = fh.getColumnIndex(FAVORITES_COL_ADDRESS_2);
    	final int favCityCol = fh.getColumnIndex(FAVORITES_COL_CITY);
    	final int favStateCol = fh.getColumnIndex(FAVORITES_COL_STATE);
    	final int favZipCol = fh.getColumnIndex(FAVORITES_COL_ZIP);
    	final int favConNameCol = fh.getColumnIndex(FAVORITES_COL_CONTACT_NAME);
    	final int favConEmailCol = fh.getColumnIndex(FAVORITES_COL_CONTACT_EMAIL);
    	final int favConPhoneCol = fh.getColumnIndex(FAVORITES_COL_CONTACT_PHONE);
    	final int favDataSourceCol = fh.getColumnIndex(FAVORITES_COL_DATA_SOURCE);
    	final int favDetailsCol = fh.getColumnIndex(FAVORITES_COL_DETAILS);
    	final int favUrlCol = fh.getColumnIndex(FAVORITES_COL_URL);
    	final int favLatitudeCol = fh.getColumnIndex(FAVORITES_COL_LATITUDE);
    	final int favLongitudeCol = fh.getColumnIndex(FAVORITES_COL_LONGITUDE);
    	final int favEventNameCol = fh.getColumnIndex(FAVORITES_COL_EVENT_NAME);
    	final int favStartDateCol = fh.getColumnIndex(FAVORITES_COL_START_DATE);
    	final int favEndDateCol = fh.getColumnIndex(FAVORITES_COL_END_DATE);
    	try {
    		// Polls every 250 ms until no other thread holds the database lock; interrupts are
    		// swallowed and the loop keeps waiting.
    		while(db.isDbLockedByOtherThreads()) {
    			try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
				}
    		}
			// All rows go into one transaction: either every source and favorite is committed, or
			// an exception rolls them all back in the finally block.
			db.beginTransaction();
			for (AgSource source : sources) {
				// prepareForReplace must come before each row's binds so that execute runs INSERT
				// OR REPLACE and an existing SourceId is overwritten rather than causing a
				// conflict.
				ih.prepareForReplace();
				ih.bind(sourceIdCol, source.getSourceId());
				ih.bind(sourceTypeCol, source.getSourceType());
				ih.bind(nameCol, source.getName());
				ih.bind(addr1Col, source.getAddress1());
				ih.bind(addr2Col, source.getAddress2());
				ih.bind(cityCol, source.getCity());
				ih.bind(stateCol, source.getState());
				ih.bind(zipCol, source.getZip());
				ih.bind(conNameCol, source.getContactName());
				ih.bind(conEmailCol, source.getContactEmail());
				ih.bind(conPhoneCol, source.getContactPhone());
				ih.bind(dataSourceCol, source.getDataSource());
				// The source description is stored in the Details column.
				ih.bind(detailsCol, source.getDescription());
				ih.bind(urlCol, source.getUrl());
				ih.bind(latitudeCol, source.getLatitude());
				ih.bind(longitudeCol, source.getLongitude());
				ih.bind(favIdCol, source.getFavoriteId());
				ih.bind(eventNameCol, source.getEventName());
				ih.bind(startDateCol, source.getStartDate());
				ih.bind(endDateCol, source.getEndDate());
				ih.execute();
				
				// Only positive ids are mirrored; 0 means not a favorite, so no Favorites row is
				// written for it.
				if(source.getFavoriteId() > 0) {
					// update favorites table
					fh.prepareForReplace();
					// The favorite id is bound explicitly, so the existing Favorites row with that
					// id is replaced instead of a new AUTOINCREMENT id being taken.
					fh.bind(favFavIdCol, source.getFavoriteId());
					fh.bind(favSourceTypeCol, source.getSourceType());
					fh.bind(favNameCol, source.getName());
					fh.bind(favAddr1Col, source.getAddress1());
					fh.bind(favAddr2Col, source.getAddress2());
					fh.bind(favCityCol, source.getCity());
					fh.bind(favStateCol, source.getState());
					fh.bind(favZipCol, source.getZip());
					fh.bind(favConNameCol, source.getContactName());
					fh.bind(favConEmailCol, source.getContactEmail());
					fh.bind(favConPhoneCol, source.getContactPhone());
					fh.bind(favDataSourceCol, source.getDataSource());
					fh.bind(favDetailsCol, source.getDescription());
					fh.bind(favUrlCol, source.getUrl());
					fh.bind(favLatitudeCol, source.getLatitude());
					fh.bind(favLongitudeCol, source.getLongitude());
					fh.bind(favEventNameCol, source.getEventName());
					fh.bind(favStartDateCol, source.getStartDate());
					fh.bind(favEndDateCol, source.getEndDate());
					fh.execute();
				}			
				
			}
			// Without this call, endTransaction rolls back everything written in the loop.
			db.setTransactionSuccessful();
		} finally {
			// The finally block ends the transaction and releases both statement helpers even when
			// a bind or execute throws; the database itself is left open.
			db.endTransaction();
			ih.close();
			fh.close();
		}
    }
    
    /**
     * Returns only the FileName column for one season; after seeding, each of seasons 1 to 4 has
     * three rows, plus any added through insertImage.
     */
    public Cursor loadImages(int season) {
    	SQLiteDatabase db = getReadableDatabase();
    	return db.rawQuery(	"SELECT " + 
    						 IMAGE_COL_FILE_NAME + " " + 
							"FROM " + IMAGE_TABLE_NAME + " " + 
							"WHERE " + IMAGE_COL_SEASON + " = ?", new String[] { Integer.toString(season) });
    }
    
    /**
     * Tries getWritableDatabase up to five times in a row, with no pause, retrying only on
     * SQLiteException; if every attempt throws, db stays null and nothing is written.
     */
    public void insertImage(String fileName, int season, int lastImageId)  {
    	SQLiteDatabase db = null;
    	for(int i = 0; i < 5; i++)
    	{
    		try {
    			db = getWritableDatabase();
    		}
    		catch (SQLiteException e) {
    			continue;
    		}
    		break;
    	}
    	if(db != null) {
    		// Waits for other threads to release the lock, polling every 250 ms as insertSources
    		// does.
    		while(db.isDbLockedByOtherThreads()) {
    			try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					// do nothing, just check the lock again
				}
    		}

	    	ContentValues cv = new ContentValues();
	    	cv.put(IMAGE_COL_FILE_NAME, fileName);
	    	cv.put(IMAGE_COL_SEASON, season);
	    	// The image insert and the Lookup update run as separate statements, not inside a
	    	// transaction.
	    	db.insert(IMAGE_TABLE_NAME, null, cv);
	    	
	    	ContentValues lcv = new ContentValues();
	    	lcv.put(LOOKUP_COL_LAST_IMAGE_ID, lastImageId);
			// A null WHERE clause updates every row; Lookup holds only the seeded row, so this
			// sets the single last-image value.
			db.update(LOOKUP_TABLE_NAME, lcv, null, null);
	    	db.close();
    	}
    }
    
    /**
     * Returns the single Lookup value, which is 0 until insertImage stores another one.
     */
    public Cursor loadLastImageId() {
    	SQLiteDatabase db = getReadableDatabase();
    	return db.rawQuery(	"SELECT " + LOOKUP_COL_LAST_IMAGE_ID + " " +
    						"FROM " + LOOKUP_TABLE_NAME, new String[] {  });
    }

    /**
     * Abbreviation is the primary key, so the cursor has at most one row.
     */
    public Cursor loadSourceType(String abbrev) {
    	SQLiteDatabase db = getReadableDatabase();
    	return db.rawQuery(	"SELECT " + 
    						 SOURCE_TYPE_COL_ABBREV + ", " + 
    						 SOURCE_TYPE_COL_DESCRIP + ", " + 
    						 SOURCE_TYPE_COL_SERVER_TIMESTAMP + 
							" FROM " + SOURCE_TYPE_TABLE_NAME + " " + 
							"WHERE " + SOURCE_TYPE_COL_ABBREV + " = ?", new String[] { abbrev });
    }

    /**
     * Rows are ordered by description, so the seeded "Events" type sorts among the others by that
     * text.
     */
    public Cursor loadSourceTypes() {
    	SQLiteDatabase db = getReadableDatabase();
    	return db.rawQuery(	"SELECT " +
    						 SOURCE_TYPE_COL_ABBREV + ", " + 
    						 SOURCE_TYPE_COL_DESCRIP + ", " + 
    						 SOURCE_TYPE_COL_SERVER_TIMESTAMP + " " + 
    						"FROM " + SOURCE_TYPE_TABLE_NAME + " " + 
    						"ORDER BY " + SOURCE_TYPE_COL_DESCRIP, new String[] {  });
    }
    
    /**
     * INSERT OR REPLACE keyed by abbreviation: calling this with "E" overwrites the seeded Events
     * row, including its timestamp.
     */
    public void insertSourceType(String sourceAbbrev, String sourceDescription, long serverTimestamp) {
    	SQLiteDatabase db = getWritableDatabase();
    	ContentValues cv = new ContentValues();
    	cv.put(SOURCE_TYPE_COL_ABBREV, sourceAbbrev);
    	cv.put(SOURCE_TYPE_COL_DESCRIP, sourceDescription);
    	cv.put(SOURCE_TYPE_COL_SERVER_TIMESTAMP, serverTimestamp);
    	db.replace(SOURCE_TYPE_TABLE_NAME, null, cv);
    	db.close();
    }
    
    /**
     * Returns at most one row; the cursor is empty for a type that has never been recorded, so the
     * caller must check moveToFirst.
     */
    public Cursor loadSourceDownload(String sourceType) {
    	SQLiteDatabase db = getReadableDatabase();
    	return db.rawQuery(	"SELECT " + 
    						 SOURCE_DOWNLOAD_COL_TYPE + ", " + 
    						 SOURCE_DOWNLOAD_COL_DOWNLOAD_TIMESTAMP + " " + 
    						"FROM " + SOURCE_DOWNLOAD_TABLE_NAME + " " + 
    						"WHERE " + SOURCE_DOWNLOAD_COL_TYPE + " = ?", new String[] { sourceType });
    }

    /**
     * INSERT OR REPLACE on Type keeps exactly one timestamp per source type, the latest one
     * written.
     */
    public void insertSourceDownload(String sourceType, long downloadTimestamp) {
    	SQLiteDatabase db = getWritableDatabase();
    	ContentValues cv = new ContentValues();
    	cv.put(SOURCE_DOWNLOAD_COL_TYPE, sourceType);
    	cv.put(SOURCE_DOWNLOAD_COL_DOWNLOAD_TIMESTAMP, downloadTimestamp);
    	db.replace(SOURCE_DOWNLOAD_TABLE_NAME, null, cv);
    	db.close();
    }
}
