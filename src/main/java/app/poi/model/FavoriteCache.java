/*
 * Keeps the POI ids of one favorites list from the favorites table in a static set that is loaded
 * on first use. isFavorite and getFavoriteIds both call loadFavorites only while favoriteIds is
 * null. The set holds one list at a time, so a call with another list id keeps seeing the loaded
 * ids until favoriteIds is set to null again.
 */
package app.poi.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.calrenix.poibase.app.PoibaseApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class FavoriteCache {
	public static HashSet<Integer> favoriteIds = null;

	public static boolean isFavorite(int favorite_id, int poiId) {
		if( favoriteIds == null ) {
			loadFavorites( favorite_id );
		}
	
		if( favoriteIds != null )
			return favoriteIds.contains(Integer.valueOf(poiId));
		else
			return false;
	}

	// loads favorites cache
	public static void loadFavorites(int favoriteId) {
		// Cleared before the query so that, if rawQuery throws, the cache stays null and the next
		// lookup tries the load again.
		favoriteIds = null;

		SQLiteDatabase db = PoibaseApp.instance.getPoiDatabase();
		Cursor cursor = null;
		try {
			String query = "select poi_id from favorites where fav_id=" + favoriteId;
			cursor = db.rawQuery(query, null);

			if( cursor != null ) {
				favoriteIds = new HashSet<Integer>(cursor.getCount());
				favoriteIds.clear();

				// moveToFirst returns false on an empty result, which leaves an empty but non-null
				// set that is not reloaded on later calls.
				for( boolean c = cursor.moveToFirst(); c; c = cursor.moveToNext() ) {
					int poiId = cursor.getInt(0);
					favoriteIds.add(poiId);
				}
			}
		} 
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static ArrayList<Integer> getFavoriteIds( int favoriteId ) {
		if( favoriteIds == null ) {
			loadFavorites( favoriteId );
		}
		
		ArrayList<Integer> ids;
		
		if( favoriteIds == null )
			ids = new ArrayList<>(0);
		else {
			// A fresh list is built on every call, so callers can change it without touching the
			// cache; its order follows the HashSet, not the query.
			Object[] array = favoriteIds.toArray(new Integer[favoriteIds.size()]);
			ids = new ArrayList<>(Arrays.asList((Integer[])array));
		}
		
		return ids;
	}
}
