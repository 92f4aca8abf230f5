/*
 * Keeps one SQLite helper for a single favorites table. getInstance builds it once from the
 * application context and, on every call, stores a writable connection in mDB, which clear,
 * get_favorites and get_favorites_count all read. Those methods check that mDB is present and
 * open, log errors instead of throwing, and then return a null cursor or a zero count. Any version
 * change drops the table and recreates it empty.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

class DB extends SQLiteOpenHelper {
    private static final String TAG = MainActivity.TAG_PREFIX + "DB";

    private static final String kDatabaseName = "directories.db";
	/**
	 * Changing this number makes existing installs run onUpgrade, which deletes every stored
	 * favorite.
	 */
	private static final int kDatabaseVersion = 2158;
	
	public static final String kFavoritesPhoneList_table  = "FavoritesPhoneList";
	/**
	 * onCreate fills %s with the table name. IF NOT EXISTS lets onUpgrade call onCreate again
	 * after the drop without failing.
	 */
	private static final String kFavoritesPhoneList_create = "CREATE TABLE IF NOT EXISTS %s (_id integer primary key autoincrement, favorite_id text not null, favorite_type text not null, favorite_sortname text not null );";
    public static final String A_id = "_id";

    private SQLiteDatabase mDB = null;
    private static DB mInstance;

    private DB(Context context) { super(context, kDatabaseName, null, kDatabaseVersion); }

    /**
     * Each call refreshes mDB through getWritableDatabase, which may create or upgrade the file.
     * Other methods see a null mDB until getInstance has run once. Using the application context
     * keeps an Activity from being held by the static instance.
     */
    public static synchronized DB getInstance(Context context) {
        if (mInstance == null) { mInstance = new DB(context.getApplicationContext()); }
        mInstance.mDB = mInstance.getWritableDatabase();
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate():  Creating database");
        db.execSQL(String.format(kFavoritesPhoneList_create, kFavoritesPhoneList_table));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + kFavoritesPhoneList_table);
        onCreate(db);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        Log.d(TAG, "onConfigure():");
        super.onConfigure(db);
        // Sets the locale this connection uses for localized collation.
        db.setLocale(Locale.GERMANY);
    }

    public void clear() {
        Log.d(TAG, "clear(" + kFavoritesPhoneList_table + ")" + ", table: " + kFavoritesPhoneList_table);
        try {
            if (mDB == null || !mDB.isOpen()) {
                Log.e(TAG, "clear(" + kFavoritesPhoneList_table + ") - db null or not open....");
            } else {
                mDB.delete(kFavoritesPhoneList_table, null, null);
                // Removing the table's sqlite_sequence row resets AUTOINCREMENT, so the next
                // inserted _id starts again at 1.
                mDB.delete("sqlite_sequence", "name='" + kFavoritesPhoneList_table + "'", null);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException: " + e.getMessage());
        } catch (SQLException e) {
            Log.e(TAG, "SQLException: " + e.getMessage());
        }
    }

    ////////////////////
	////  Favorites /////
	////////////////////

	public Cursor get_favorites() {
        Log.d(TAG, "get_favorites()" );
		Cursor cursor = null;
		try {
			if (mDB != null && mDB.isOpen()) {
				String where = "favorite_type= ?";
				String[] args;

				args = new String[]{ "kEnterpriseContactType" };

		        // Returns only rows of type kEnterpriseContactType, sorted by sortname ignoring
		        // case. The caller owns the cursor and must close it. The result is null if the
		        // database is closed or the query fails.
		        cursor = mDB.query(kFavoritesPhoneList_table,
			       new String[]{ A_id, "favorite_id", "favorite_type", "favorite_sortname" },
		           where, args, null, null, "favorite_sortname COLLATE NOCASE" );
            }
	    } catch (IllegalArgumentException e) {
			Log.e(TAG, "IllegalArgumentException: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException: " + e.getMessage());
        } catch (SQLException e) {
            Log.e(TAG, "SQLException: " + e.getMessage());
		}
		return cursor;
	}

	public int get_favorites_count(){
		int count = 0;
		try {
			if (mDB != null && mDB.isOpen()) {
				// Fetches all columns of the matching rows just to count them. The cursor is
				// closed here, unlike in get_favorites.
				Cursor cursor = mDB.query(kFavoritesPhoneList_table,
							null,
                        "favorite_type = ?",
			       		new String[]{ "kEnterpriseContactType" }, null, null, null);
				if (cursor != null) {
					count = cursor.getCount();
					cursor.close();
				}
	        }
	    } catch (IllegalArgumentException e) {
			Log.e(TAG, "IllegalArgumentException: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException: " + e.getMessage());
        } catch (SQLException e) {
            Log.e(TAG, "SQLException: " + e.getMessage());
		}
        Log.d(TAG, "get_favorites_count(): " + count );
		return count;
	}

}
