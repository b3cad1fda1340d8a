/*
 * Creates and migrates the app's local SQLite file. The file holds a user table, page_info and
 * product_info tables, and a set of cache tables that each pair an insert time with a text
 * payload. Callers share one helper through getInstance. The first time the database is opened,
 * SQLiteOpenHelper calls onCreate for a new file or onUpgrade for a file with an older schema
 * version. Both methods only add tables, never alter or drop them, and both swallow any SQL error.
 */
package com.cn21.ued.apm.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Final with a private constructor, so getInstance is the only way to obtain a helper.
 */
public final class ApmDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Set lazily by getInstance and never cleared, so every caller in the process shares one
	 * helper and the database object it caches.
	 */
	private static ApmDatabaseHelper instance;

    private ApmDatabaseHelper(Context context) {
        // Schema version 8. Raising it makes SQLiteOpenHelper call onUpgrade on existing files, so
        // a new table must be added to onCreate and to every onUpgrade branch.
        super(context, "uedapm.db", null, 8);
    }

    /**
     * Synchronized so that two threads calling at once cannot each build a helper. Only the first
     * call's Context is used, and later arguments are ignored even if they differ. Constructing
     * the helper does not open the file, so onCreate or onUpgrade runs later, on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public static synchronized ApmDatabaseHelper getInstance(Context context) {
    	if (instance == null) {
    		instance = new ApmDatabaseHelper(context);
		}
        return instance;
    }
    
    /**
     * Runs only when the database file does not exist yet, and creates the full version-8 schema.
     * "if not exists" makes each statement harmless when its table is already there. An exception
     * from any statement ends the block and is swallowed, so the tables listed after it are not
     * created.
     */
    public final void onCreate(SQLiteDatabase sqLiteDatabase) {
    	try{			
			// The statements run in this order, and each upgrade branch below creates a tail of
			// this same list, so a new table belongs at the end here and in every branch.
			sqLiteDatabase.execSQL("CREATE TABLE if not exists user (imei VARCHAR, mac VARCHAR, apmid VARCHAR, createTime VARCHAR);");
			sqLiteDatabase.execSQL("CREATE TABLE if not exists ue_cache (insertTime datetime, insertData VARCHAR);");
			sqLiteDatabase.execSQL("CREATE TABLE if not exists ub_cache (insertTime datetime, insertData VARCHAR);");
			sqLiteDatabase.execSQL("CREATE TABLE if not exists exception_cache (insertTime datetime, insertData VARCHAR);");
			// The leading space in this and several later statements is ignored by SQLite.
			sqLiteDatabase.execSQL(" CREATE TABLE if not exists page_info (pageMark VARCHAR, status VARCHAR);");
			sqLiteDatabase.execSQL("CREATE TABLE if not exists  customevent_cache (insertTime datetime, insertData VARCHAR);");
			sqLiteDatabase.execSQL(" CREATE TABLE if not exists product_info (productId VARCHAR, publicKey VARCHAR);");
			// From here on insertTime is declared VARCHAR rather than datetime. SQLite treats both
			// only as type affinities and does not reject values of other kinds.
			sqLiteDatabase.execSQL(" CREATE TABLE if not exists http_cache (insertTime VARCHAR, insertData VARCHAR);");
		    sqLiteDatabase.execSQL(" CREATE TABLE if not exists package_cache (insertTime VARCHAR, insertData VARCHAR);");
		    sqLiteDatabase.execSQL(" CREATE TABLE if not exists ubueown_cache (insertTime VARCHAR, insertData VARCHAR);");
		    sqLiteDatabase.execSQL(" CREATE TABLE if not exists httpown_cache (insertTime VARCHAR, insertData VARCHAR);");
		    sqLiteDatabase.execSQL(" CREATE TABLE if not exists customeventown_cache (insertTime VARCHAR, insertData VARCHAR);");
		    sqLiteDatabase.execSQL(" CREATE TABLE if not exists common_cache (insertTime VARCHAR, insertData VARCHAR);");
		    sqLiteDatabase.execSQL(" CREATE TABLE if not exists blockown_cache (insertTime VARCHAR, insertData VARCHAR);");
		    sqLiteDatabase.execSQL(" CREATE TABLE if not exists network_cache (insertTime VARCHAR, insertData VARCHAR);");
		    sqLiteDatabase.execSQL("CREATE TABLE if not exists fps_cache (insertTime VARCHAR, insertData VARCHAR);");
		    sqLiteDatabase.execSQL("CREATE TABLE if not exists fpsown_cache (insertTime VARCHAR, insertData VARCHAR);");
		    sqLiteDatabase.execSQL("CREATE TABLE if not exists trafficinfoown_cache (insertTime VARCHAR, insertData VARCHAR);");
		}
		catch(Exception ex){
		}
	}	

    /**
     * Overrides the default, which throws on a downgrade, with an empty body. A file whose stored
     * version is above 8 keeps its tables as they are, and SQLiteOpenHelper then sets its version
     * to 8.
     */
    public final void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
    
    /**
     * Only the branch whose number equals oldVersion runs, and it creates every table that
     * onCreate lists from a given point to the end, so one branch takes a file straight to version
     * 8. For example, a version-5 file runs only the oldVersion == 5 branch and gains
     * blockown_cache, network_cache, fps_cache, fpsown_cache and trafficinfoown_cache.
     */
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    	// A failed statement skips the rest of its branch. Because the exception is swallowed,
    	// SQLiteOpenHelper still commits and records version 8, so the skipped tables are not
    	// retried on later opens, and onCreate does not run either, since it is only called for a
    	// new file.
    	try{
	        // SQLiteOpenHelper calls onUpgrade only when the stored version is lower than 8, so
	        // this test holds on each such call and matters only for a direct call.
	        if(newVersion > oldVersion) {
	            // Creates every table except the first four of onCreate: user, ue_cache, ub_cache
	            // and exception_cache are not touched here. "if not exists" turns a statement into
	            // a no-op when its table is already there.
	            if(oldVersion == 1) {
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists page_info (pageMark VARCHAR, status VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists customevent_cache (insertTime datetime, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists product_info (productId VARCHAR, publicKey VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists http_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists package_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists ubueown_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists httpown_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists customeventown_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists common_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists blockown_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists network_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists fps_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists fpsown_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists trafficinfoown_cache (insertTime VARCHAR, insertData VARCHAR);");
	            }
	            // Starts at product_info, leaving out page_info and customevent_cache.
	            if(oldVersion == 2) {
	            	sqLiteDatabase.execSQL("CREATE TABLE if not exists product_info (productId VARCHAR, publicKey VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists http_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists package_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists ubueown_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists httpown_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists customeventown_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists common_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists blockown_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists network_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists fps_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists fpsown_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists trafficinfoown_cache (insertTime VARCHAR, insertData VARCHAR);");
	            }
	            // Starts at http_cache.
	            if(oldVersion == 3) {
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists http_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists package_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists ubueown_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists httpown_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists customeventown_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists common_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists blockown_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists network_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists fps_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists fpsown_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists trafficinfoown_cache (insertTime VARCHAR, insertData VARCHAR);");
	            }
	            // Starts at package_cache, so http_cache is not created for a version-4 file.
	            if(oldVersion == 4) {
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists package_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists ubueown_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists httpown_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists customeventown_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists common_cache (insertTime VARCHAR, insertData VARCHAR);");
			        sqLiteDatabase.execSQL("CREATE TABLE if not exists blockown_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists network_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists fps_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists fpsown_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists trafficinfoown_cache (insertTime VARCHAR, insertData VARCHAR);");
	            }
	            // Starts at blockown_cache, skipping the five tables from package_cache to
	            // common_cache.
	            if(oldVersion == 5) {
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists blockown_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists network_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists fps_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists fpsown_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists trafficinfoown_cache (insertTime VARCHAR, insertData VARCHAR);");
	            }
	            // Starts at network_cache.
	            if(oldVersion == 6) {
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists network_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists fps_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists fpsown_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists trafficinfoown_cache (insertTime VARCHAR, insertData VARCHAR);");
	            }
	            // A version-7 file needs only the last three tables of onCreate.
	            if(oldVersion == 7) {
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists fps_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists fpsown_cache (insertTime VARCHAR, insertData VARCHAR);");
	                sqLiteDatabase.execSQL("CREATE TABLE if not exists trafficinfoown_cache (insertTime VARCHAR, insertData VARCHAR);");
	            }
	        }
	    }
		catch(Exception ex){
		}
    }
}
