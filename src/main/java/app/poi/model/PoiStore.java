/*
 * Stores Poi objects in the pois table through a prepared insert statement, reads them back with
 * PoiCursor, and deletes rows in bulk by category. Category ids are saved as "#id#" joined by
 * commas, so a LIKE pattern of "%#id#%" matches only that whole id. Coordinates are saved as
 * integers scaled by 10^7. The flag column holds the bit constants at the end of the class, worked
 * out from the primary category, promotion and route state, and the reader turns the promotion bit
 * back into a Poi flag. For POIs on the active warner route, the description column holds the
 * routing points instead of text.
 */
package app.poi.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.camping.CampingFilters;
import app.destinations.GeoPoint;
import app.destinations.GeoUtils;
import app.destinations.WarnerRouteManager;
import app.poi.core.model.Poi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PoiStore {

	/**
	 * The statement must take 16 positional parameters in the order bound below. The reader maps
	 * them back by column: for example, position 8 is read as modified, and position 16 is read
	 * from syncflag into poi.flags.
	 */
	public void insertPoi(SQLiteStatement statement, Poi poi, String tileidArg) {
		// A null tile id inserts nothing and gives no error.
		if( tileidArg == null )
			return;
 
		statement.bindLong(1, poi.poiId );
		
		// Truncates toward zero: 48.12345678 becomes 481234567. Since 180 × 10^7 is below
		// Integer.MAX_VALUE, any valid coordinate fits.
		int lat = (int)(poi.latitude * 10000000.0d);
    	int lon = (int)(poi.longitude * 10000000.0d);

		statement.bindLong(2, lat);
		statement.bindLong(3, lon);
		
		statement.bindString(4, tileidArg);

		// Example: ids [12, 345] build "#12#,#345#," and the trailing comma is then cut off. An
		// empty list stores "".
		String catids = "";
   		ArrayList<Integer> categoryIds = poi.categoryIds;
		for( int i = 0; i < categoryIds.size(); i++ ) {
			catids += "#";
			catids += categoryIds.get(i).toString();
			catids += "#";
			
			catids += ",";
		}

		if( catids.length() > 0 )
			catids = catids.substring(0, catids.length()-1);

		statement.bindString(5, catids );

		// directions, Integer.MIN_VALUE means none
		if( poi.hasNoDirections() ) {
			// Every insert binds both directions, so the column default of -1 never applies, and
			// readNextPoi skips MIN_VALUE.
			statement.bindLong(6, Integer.MIN_VALUE );
			statement.bindLong(7, Integer.MIN_VALUE );
		}
		else {
			int dir1 = poi.directions.get(0);
			statement.bindLong(6, dir1 );
			if( poi.directions.size() > 1 )
				statement.bindLong(7, poi.directions.get(1) );
			else {
				statement.bindLong(7, Integer.MIN_VALUE );
			}
		}

      
		statement.bindLong(8, poi.latestUpVoteTime );

		// flags
		long flags = 0;
		{
			// Every bit depends on a primary category being present, except the promotion and
			// routing-point bits.
			Category mainCat = poi.getPrimaryCategory();
			if( mainCat != null ) {
				if( mainCat.flagged )
					flags |= POI_FLAG_PRIMERY_CAT_EMERGENCY_PHARMACY;
				if( mainCat.isWikipediaCategory() )
					flags |= POI_FLAG_PRIMARY_CAT_WIKIPEDIA_CAT;
				if( mainCat.type.compareToIgnoreCase("pois") == 0 )
					flags |= POI_FLAG_PRIMARY_CAT_SPECIAL_CATEGORY;
				if( mainCat.isForceRefresh() )
					flags |= POI_FLAG_PRIMARY_CAT_FORCE_REFRESH;
				if( WarnerRouteManager.instance.isOnActiveRoute( mainCat.poiId ) )
					flags |= POI_FLAG_MAINCAT_ON_ROUTE;
			}

			if( poi.isPromoted() )
				flags |= POI_FLAG_PROMOTED;

			if( GeoUtils.hasLongFlag(poi.flags, 128L) )
				flags |= POI_FLAG_HAS_ROUTING_POINTS;
		}
		statement.bindLong(9, flags );

      
		// name
		if( poi.getNameOrEmpty() != null )
			statement.bindString(10, poi.getNameOrEmpty() );
		else
			statement.bindNull(10);

		// When there is no contact, positions 11 and 12 are left unbound. The clearBindings call
		// after each insert means they go in as null instead of the previous POI's values.
		PoiContact poiContact = poi.contact;
		if( poiContact != null ) {
			// phone
			if( poiContact.tel != null )
				statement.bindString(11, poiContact.tel );
			else
				statement.bindNull(11);

			// openings
			if( poiContact.openingTimes != null )
				statement.bindString(12, poiContact.openingTimes );
			else
				statement.bindNull(12);
		}

		// text search
		{
			if( poi.text != null )
				statement.bindString(13, poi.text );
			else
				statement.bindNull(13);
		}

		// label
		{
			if( poi.getStatusText() != null )
				statement.bindString(14, poi.getStatusText() );
			else
				statement.bindNull(14);
		}
	
		// description
		{
			String desc = poi.description;
		
			// for warner routes we want to store points here
			if( WarnerRouteManager.instance.isOnActiveRoute( poi.getPrimaryCategoryId() ) ) {
				if( poi.routingPoints != null ) {
					// write routing points into description
    					String wrpoints = "";
    					
    					// Points are stored as "lat:lon" joined by semicolons, for example
    					// "48.1:11.5;48.2:11.6". This is the format readNextPoi splits.
    					for( GeoPoint warPoint: poi.routingPoints ) {
    						wrpoints += Double.toString(warPoint.latitude);
    						wrpoints += ":";
    						wrpoints += Double.toString(warPoint.longitude);
    						wrpoints += ";";
    					}
    					if( wrpoints.length() > 0 )
						wrpoints = wrpoints.substring(0, wrpoints.length()-1);
					desc = wrpoints;
				}
			}

			// When there is no description or route string, the short description is used, and
			// null only if both are missing.
			if( desc != null )
				statement.bindString(15, desc );
			else {
				if( poi.descriptionShort != null )
					statement.bindString(15, poi.descriptionShort );
				else
					statement.bindNull(15);
			}
		}

		statement.bindLong(16, poi.flags );
      
		statement.executeInsert();

		// Resets every parameter to null so the reused statement does not carry values into the
		// next POI.
		statement.clearBindings();
	}

	public void deletePoi(SQLiteDatabase db, Poi poi) {
		String[] whereargs = new String[]{ Integer.toString(poi.poiId) };
 	
		db.delete( "pois", "id=?", whereargs);
	}

	/**
	 * Example: rating ids 5 and 7 give  category LIKE "%#5#%" OR category LIKE "%#7#%", and
	 * cutting two characters removes the trailing OR. With no ids, nothing is deleted.
	 */
	public static void deleteFilteredCategories(SQLiteDatabase db) {
		// build query
		String query = "";
		
		// camping categories
		CampingFilters.RatingStore campingRatingStore = (new CampingFilters.RatingStore());
		for( int catid: campingRatingStore.allRatingIds() ) {
			query += " category LIKE \"%#";
			query += catid;
			query += "#%\" OR";
		}
		
		if( query.length() > 0 ) {
			query = query.substring(0, query.length()-2);
			
			String queryMessage = "delete query: " + query;
			db.delete( "pois", query, null);	
		}
	}

	/**
	 * Uses the same OR pattern for the category ids of the active route.
	 */
	public static void deleteKnownCategories(SQLiteDatabase db) {
		// build query
		String query = "";

		for( int routeCategoryId: WarnerRouteManager.instance.findActiveRoute().categories ) {
			query += " category LIKE \"%#";
			query += routeCategoryId;
			query += "#%\" OR";
		}
		
		if( query.length() > 0 ) {
			query = query.substring(0, query.length()-2);
			
			String queryMessage = "delete query: " + query;
			db.delete( "pois", query, null);	
		}	
	}

	/**
	 * Uses the same OR pattern for two fixed category ids.
	 */
	public static void deleteSpecialCategories(SQLiteDatabase db) {
		// build query
		String query = "";

		ArrayList<Integer> categoryIds = new ArrayList<Integer>(2);

		// add some special categories
		categoryIds.add(Integer.valueOf(167867));
		categoryIds.add(Integer.valueOf(167896));

		for( Integer categoryId: categoryIds ) {
			query += " category LIKE \"%#";
			query += categoryId;
			query += "#%\" OR";
		}

		if( query.length() > 0 ) {
			query = query.substring(0, query.length()-2);
			
			String queryMessage = "delete query: " + query;
			db.delete( "pois", query, null);	
		}	
	}

	/**
	 * Deletes every row that matches none of the rating, route or fixed categories. Each NOT LIKE
	 * clause ends in AND, and the final flag test completes the last one, so a row is also kept
	 * when bit 2 of flag is set.
	 */
	public static void deleteOtherCategories(SQLiteDatabase db) {
		String categoryClauses = "";

		// camping categories
		CampingFilters.RatingStore campingRatingStore = (new CampingFilters.RatingStore());
		for( int catid: campingRatingStore.allRatingIds() ) {
			categoryClauses += " category NOT LIKE \"%#";
			categoryClauses	+= catid;
			categoryClauses	+= "#%\" AND";
		}

		// routing categories
		for( int routeCategoryId: WarnerRouteManager.instance.findActiveRoute().categories ) {
			categoryClauses += " category NOT LIKE \"%#";
			categoryClauses	+= routeCategoryId;
			categoryClauses	+= "#%\" AND";
		}

		// special categories
		ArrayList<Integer> categoryIds = new ArrayList<Integer>(2);
		categoryIds.add(Integer.valueOf(167867));
		categoryIds.add(Integer.valueOf(167896));

		for( Integer categoryId: categoryIds ) {
			categoryClauses += " category NOT LIKE \"%#";
			categoryClauses += categoryId;
			categoryClauses += "#%\" AND";
		}

		String whereClause = categoryClauses;
			
		// keep rows with flag 2 set
		whereClause += " not (flag & 2 = 2)";
		
		db.delete( "pois", whereClause, null);	
	}

	public class PoiCursor {
		public Cursor cursor = null;
		public boolean atEnd = false;

		/**
		 * where is appended right after "from pois ", so the caller must include the WHERE
		 * keyword; an empty string selects every row. Column 1 is lon and column 2 is lat.
		 */
		public PoiCursor(SQLiteDatabase db, String where) {
			String query = "select id,lon,lat,category,syncflag,flag,dir1,dir2,modified,txt_name,tel,openings,txt_search,txt_label,txt_descr from pois " + where;

			cursor = db.rawQuery(query, null);
			String q = "select id,lon,lat,category,syncflag,flag,dir1,dir2,modified,txt_name,tel,openings,txt_search,txt_label,txt_descr from pois " + where;

			if( cursor == null || !cursor.moveToFirst() )
				atEnd = true;
			else
				atEnd = false;
		}

		public void close() {
			if( cursor != null )
				cursor.close();	
		}

		public Poi readNextPoi() {

			Poi poi = null;

			// Skips rows whose category text is empty or gives no ids. If every remaining row is
			// skipped, the cursor ends and null is returned.
			while( (!atEnd) && (cursor != null) && (poi == null || poi.categoryIds.isEmpty()) ) {
				poi = new Poi();

				String cats = cursor.getString(3);
				
				if( cats != null && cats.length() > 0 ) {				
					// "#12#,#345#" becomes "12,345" and then the ids 12 and 345. Any piece that is
					// not a number throws NumberFormatException.
					cats = cats.replace("#", "");
		
					List<String> catIds = new ArrayList<String>(Arrays.asList(cats.split(",")));

					for( int i = 0; i < catIds.size(); i++ ) {
						Integer cid = Integer.parseInt(catIds.get(i));
						poi.addCategory( cid );		
					}	
				}
				
				if( poi.categoryIds.isEmpty() ) {
					poi = null;
					atEnd = !cursor.moveToNext();
				}
			}

			if( !atEnd && cursor != null && poi != null ) {
				poi.poiId = Integer.parseInt(cursor.getString(0));
				poi.longitude = ((double)Integer.parseInt(cursor.getString(1))) / 10000000.0d;
				poi.latitude = ((double)Integer.parseInt(cursor.getString(2))) / 10000000.0d; 
				// syncflag goes straight into poi.flags, and the promotion bit in the flag column
				// adds bit 2 on top.
				poi.flags = cursor.getLong(4);

				long dblflags = cursor.getLong(5);
				if( GeoUtils.hasLongFlag(dblflags, POI_FLAG_PROMOTED) ) {
					poi.flags |= 2L;
				}

				if( poi.directions != null )
					poi.directions.clear();

				// directions, use Integer.MIN_VALUE as None
				int dir = Integer.parseInt(cursor.getString(6));
				// MIN_VALUE marks a missing direction, so a POI gets zero, one or two directions.
				if( dir != Integer.MIN_VALUE )
					poi.addDirection(Integer.valueOf(dir));

				dir = Integer.parseInt(cursor.getString(7));
				if( dir != Integer.MIN_VALUE )
					poi.addDirection(Integer.valueOf(Integer.parseInt(cursor.getString(7))));

				poi.latestUpVoteTime = Long.parseLong(cursor.getString(8));
				poi.name = cursor.getString(9);

				// contact
				{
					PoiContact contact = new PoiContact();

					contact.tel = cursor.getString(10);
					contact.openingTimes = cursor.getString(11);
					poi.contact = contact;
				}

				// text used for search
				{
					poi.text = cursor.getString(12);
				}

				// label/ status text
				{
					poi.label = cursor.getString(13);
				}

				// description
				{
					poi.description = cursor.getString(14);
					
					// description column holds the routing points
					if( GeoUtils.hasLongFlag(dblflags, POI_FLAG_MAINCAT_ON_ROUTE) ) {
						String wrPoints = cursor.getString(14);
						if( wrPoints != null ) {
							String[] points = wrPoints.split(";");
							if( points.length > 0 ) {
								for( String point: points ) {
									String[] coords = point.split(":");
									
									try {
										double x = Double.parseDouble(coords[0]);
										double y = Double.parseDouble(coords[1]);
										
										try {
											if( poi.routingPoints == null )
												poi.routingPoints = new ArrayList<GeoPoint>(200);
											poi.routingPoints.add( new GeoPoint(x, y) );
										}
										catch( Exception ex ) {
											ex.printStackTrace();
										}
										poi.description = "";
									}
									catch( Exception ex ) {
										poi.description = wrPoints;
										ex.printStackTrace();
									}								
								}							
							}
						}
					}
				}
					
				// Moves on only after a POI has been returned, so the next call starts at the
				// following row.
				atEnd = !cursor.moveToNext();
				return poi;
			}
			else {
				return null;
			}
		}
	}

	/**
	 * Bits of the flag column. Bit 2 is also the one deleteOtherCategories keeps.
	 */
	protected static final int POI_FLAG_PRIMERY_CAT_EMERGENCY_PHARMACY = 16;
	protected static final int POI_FLAG_PRIMARY_CAT_WIKIPEDIA_CAT = 2;
	protected static final int POI_FLAG_PRIMARY_CAT_SPECIAL_CATEGORY = 4;
	protected static final int POI_FLAG_PRIMARY_CAT_FORCE_REFRESH = 8;
	protected static final int POI_FLAG_MAINCAT_ON_ROUTE = 64;
	protected static final int POI_FLAG_PROMOTED = 32;
	protected static final int POI_FLAG_HAS_ROUTING_POINTS = 128;
}
