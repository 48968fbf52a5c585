/*
 * Opens the local POI database at schema version 14 and defines its three tables: pois with
 * indexes on lat and tile, the cell table valuestbl, and favorites. Upgrades from version 10 or
 * later add the missing pois columns step by step and then run onCreate to add any missing table.
 * Older versions go through resetDatabase, which drops the data, empties the favorite cache,
 * zeroes every stored download timestamp and rebuilds the schema. onOpen turns on write-ahead
 * logging.
 */
package app.poi.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.settings.AppSettings;
import de.calrenix.poibase.app.PoibaseApp;

public class PoiDbHelper extends SQLiteOpenHelper {
	public PoiDbHelper(Context context, String filename) {
		super(context, filename, null, dbVersion );
	}
	
	/**
	 * pois and valuestbl are dropped on the db passed in, but favorites is dropped through the
	 * app's database accessor.
	 */
	public void resetDatabase(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS pois");
		db.execSQL("DROP TABLE IF EXISTS valuestbl");

		// delete favorites cache
		FavoriteCache.favoriteIds = null;
		
		// delete table with favorites
		PoibaseApp.instance.getPoiDatabase().execSQL("DROP TABLE IF EXISTS favorites");

		// Each timestamp is zeroed in memory and then saved, so both the running session and later
		// launches see no earlier download.
		AppSettings.offlineTimestamp = 0;
		AppSettings.saveOfflineTimestamp(PoibaseApp.instance);

		AppSettings.offlinePoisTimestamp = 0;
		AppSettings.saveOfflinePoisTimestamp(PoibaseApp.instance);

		AppSettings.offlineCampingTimestamp = 0;
		AppSettings.saveOfflineCampingTimestamp(PoibaseApp.instance);

		AppSettings.categoriesTimestamp = 0L;
		AppSettings.saveCategoriesTimestamp(PoibaseApp.instance);
		
		AppSettings.offlineDieselTimestamp = 0;
		AppSettings.saveOfflineDieselTimestamp(PoibaseApp.instance);		

		AppSettings.highwayPoisTimestamp = 0;
		AppSettings.saveHighwayPoisTimestamp(PoibaseApp.instance);

		// Recreates all three tables. Because favorites is now empty, the next favorite lookup
		// reloads an empty set.
		onCreate(db);	
	}

	public SQLiteDatabase readableDatabase() {
		return getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id replaces on conflict, so inserting a POI again overwrites its row. lat and lon hold
		// degrees times 10^7, and category holds ids in the form "#12#,#345#".
		String sql = "CREATE TABLE if not exists pois(id INTEGER PRIMARY KEY ON CONFLICT REPLACE,lat INTEGER,lon INTEGER,tile TEXT,category TEXT,syncflag INTEGER DEFAULT 0,flag INTEGER DEFAULT 0,dir1 INTEGER DEFAULT -1,dir2 INTEGER DEFAULT -1,modified INTEGER DEFAULT 0,txt_name TEXT,tel TEXT,openings TEXT,txt_search TEXT,txt_label TEXT,txt_descr TEXT)";
		db.execSQL(sql);

		db.execSQL("CREATE INDEX IF NOT EXISTS IdxLat ON pois (lat)");
		db.execSQL("CREATE INDEX IF NOT EXISTS IdxTile ON pois (tile)");

		// A (row,col) pair identifies one cell, and writing the same pair again replaces the
		// stored value.
		db.execSQL("CREATE TABLE if not exists valuestbl(row INTEGER,col INTEGER,val,PRIMARY KEY (row,col) ON CONFLICT REPLACE)");
		
		// favorites table
		db.execSQL("CREATE TABLE if not exists favorites(fav_id INTEGER,poi_id INTEGER,val,PRIMARY KEY (fav_id,poi_id) ON CONFLICT REPLACE)");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
	    super.onOpen(db);
		try {
	      // A failure here is only logged, and the database stays open without write-ahead
	      // logging.
	      db.enableWriteAheadLogging();
		}
		catch( Exception ex ) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )	{
		// Example: from version 10, all four blocks run; from 12, only the label and description
		// columns are added before onCreate; from 9, everything is reset.
		if( oldVersion >= 10 ) {
			if( oldVersion <= 10 ) {
				db.execSQL("ALTER TABLE pois ADD COLUMN txt_name TEXT");
				db.execSQL("ALTER TABLE pois ADD COLUMN tel TEXT");
				db.execSQL("ALTER TABLE pois ADD COLUMN openings TEXT");
			}
			if( oldVersion < 12 ) {
				// add "txt_search" field to store complete text string for text search
				db.execSQL("ALTER TABLE pois ADD COLUMN txt_search TEXT");
			}
			if( oldVersion < 13 ) {
				db.execSQL("ALTER TABLE pois ADD COLUMN txt_label TEXT");
				db.execSQL("ALTER TABLE pois ADD COLUMN txt_descr TEXT");
			}
			if( oldVersion < 14 ) {
				onCreate(db);
			}
		}
		else {
			resetDatabase(db);
		}
	}

	/**
	 * Raising this number without adding a matching step in onUpgrade sends existing installs
	 * through whichever branch their old version hits.
	 */
	private static final int dbVersion = 14;
}
