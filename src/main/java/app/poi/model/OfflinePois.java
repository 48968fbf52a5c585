/*
 * Keeps a local SQLite table of POIs in step with a server and with per-mode export databases, and
 * answers local queries against it. loadOfflineData is the core. Depending on the mode, it either
 * imports an export database or pages through server results, inserting rows inside one outer
 * transaction. After a commit it fetches unknown categories, rewrites their flags and records a
 * per-mode timestamp in AppSettings. Those timestamps also serve as the "has data" markers read by
 * hasData, getTimestamp and getAgeHours, and each clear method resets its timestamp after deleting
 * rows. downloadDiff and loadOffline decide which loads to run, and the query methods collect rows
 * through listeners passed to the app's server client.
 */
package app.poi.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.SystemClock;

import campingplus.poibase.de.R;

import poi.cache.CacheManager;
import poi.cache.IconCache;
import app.camping.CampingFilters;
import app.destinations.AppUtils;
import app.destinations.GeoUtils;
import app.destinations.WarnerRouteManager;
import app.poi.core.model.Poi;
import poi.filter.CategoryFilter;
import app.gui.cockpit.BaseActivity;
import app.settings.AppSettings;
import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.services.PoiwarnerService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class OfflinePois 
{
	/**
	 * When true, a HIGHWAY_POIS full load skips the export-database import and pages from the
	 * server instead. No mode then runs the follow-up UPDATE that normally comes after an import.
	 */
	public static boolean skipUpdate = false;
	
	/**
	 * DOWNLOADALL fetches everything for a mode. UPDATE sets a since date so that only changes are
	 * requested, and loadOfflineData acts on it only for SPEEDCAMS and POIS.
	 */
	public static enum LoadType
	{
		DOWNLOADALL,
		UPDATE
	}
	
	/**
	 * ALL and ALL_FOR_USER are aggregate modes, resolved by loadOffline, hasData and getAgeHours.
	 * loadOfflineData throws IllegalArgumentException for both of them.
	 */
	public static enum DownloadMode
	{
		SPEEDCAMS,
		POIS,
		CAMPINGINFO,
        ALL,
        DIESEL,
        HIGHWAY_POIS,
        ALL_FOR_USER
	}
	
	/**
	 * Chooses whether getTimestamp returns the smallest or the largest nonzero stored timestamp.
	 */
	public static enum TimestampMode
	{
		YOUNGEST,
		OLDEST
	}
	
	/**
	 * value is used as the index into AppSettings.databaseVersions; clearAll zeroes entries 0 to 3
	 * through these constants.
	 */
	public static enum DatabaseType
	{
		DatabaseCamping(0),
		DatabaseSpeedcam(1),
		DatabaseDiesel(2),
		DatabaseHighway(3);
		
		public final int value;
		private DatabaseType(int value) {
	        this.value = value;
	    }
	}

    /*
     * Laedt nur die Kategorien nach, die im neuen Filter gegenueber dem alten hinzugekommen sind.
     */
    public static void downloadDiff(Context context, LoadType type, DownloadMode downloadMode, CategoryFilter oldCategoryFilter, CategoryFilter newCategoryFilter) 
    {
    	// Only a full POIS download can be diffed; any other mode or load type is rejected before
    	// anything is deleted.
    	if (downloadMode != DownloadMode.POIS || type != LoadType.DOWNLOADALL) {
    		throw new IllegalArgumentException("OfflinePOIs: nur Modus POIs f\u00fcr diff-cat erlaubt!");
    	} else {
        	// A null loadedIds set means the new filter has no category restriction.
        	HashSet<Integer> newData = newCategoryFilter.loadedIds;
        	
        	if (newData == null) {
        		// neuer Filter ohne Einschraenkung: alle POIs loeschen
        		clearPois(context);
        		return;
        	}

        	// Hash-Sets vergleichen
        	HashSet<Integer> lastData = oldCategoryFilter.loadedIds;
        	// Cloned so that the removeAll below shrinks a private copy and leaves
        	// newCategoryFilter.loadedIds intact.
        	@SuppressWarnings("unchecked")
        	HashSet<Integer> diff = (HashSet<Integer>)newData.clone();
        	
        	// Same selection as before: nothing is deleted or loaded, and the timestamp is left as
        	// it is.
        	if (lastData != null && lastData.equals(diff)) {
        		// unveraenderte Auswahl
        		return;
        	}
        			
        	// Sync time to write back at the end. The DOWNLOADALL for new categories stores its
        	// own server timestamp in offlinePoisTimestamp, and a later UPDATE of the older
        	// categories must still start from their earlier sync point.
        	long hackTimestamp = 0;
        	if (lastData != null) {
        		// Pure addition, e.g. old {1,2} and new {1,2,3}. diff becomes {3}, so only
        		// category 3 is downloaded in full, after categories 1 and 2 have been updated.
        		if (diff.containsAll(lastData)) {
        			
        			// nur neue Kategorien laden
        			diff.removeAll(lastData);
        			
        			hackTimestamp = AppSettings.offlinePoisTimestamp;
                    // With a zero timestamp there are no stored POIs to update, so the step is
                    // skipped and hackTimestamp stays 0.
                    if (AppSettings.offlinePoisTimestamp != 0) {
                    	// zuerst die vorhandenen Daten aktualisieren
                    	OfflinePois.loadOfflineData(context, OfflinePois.LoadType.UPDATE, OfflinePois.DownloadMode.POIS, null);
                    	// Re-read because the UPDATE may have advanced offlinePoisTimestamp.
                    	hackTimestamp = AppSettings.offlinePoisTimestamp;
                    }
        			
        		} else {
        		    // A category was dropped, e.g. old {1,2} and new {1,3}. Everything is cleared,
        		    // and diff keeps the whole new set {1,3} for a full reload. No timestamp is
        		    // restored afterwards.
        		    clearPois(context);
        		    hackTimestamp = 0;
        		}
        	}

        	// neue Daten nachladen?
        	if (!diff.isEmpty()) {
        		// A throwaway filter holding only the ids still to be fetched. It is passed
        		// explicitly so that loadOfflineData does not fall back to the saved filter file.
        		CategoryFilter loadCategoryFilter = new CategoryFilter();
                loadCategoryFilter.loadedIds = diff;

                OfflinePois.loadOfflineData(context, OfflinePois.LoadType.DOWNLOADALL, OfflinePois.DownloadMode.POIS, loadCategoryFilter);
        	}
        	
        	// Overwrites the timestamp that the partial download just stored, putting back the
        	// value captured after the update.
        	if (hackTimestamp != 0) {
            	AppSettings.offlinePoisTimestamp = hackTimestamp;
            	AppSettings.saveOfflinePoisTimestamp(context);
        	}
    	}
    }
	
	/**
	 * Deletes the rows selected by PoiStore.deleteFilteredCategories in its own transaction. The
	 * camping timestamp is reset only when that transaction commits. When called inside
	 * loadOfflineData's open transaction, the transaction here is nested, so the delete becomes
	 * permanent only if the outer one commits.
	 */
	public static void clearCampingInfo(Context context) 
	{
        boolean result = false;
        
        SQLiteDatabase db = PoibaseApp.instance.getPoiDatabase();
        db.beginTransactionNonExclusive();
        try {
        	PoiStore.deleteFilteredCategories(db);
            
            db.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
        	// Any failure is swallowed. result stays false, so the stored timestamp remains and
        	// hasData(CAMPINGINFO) keeps reporting data.
        	AppUtils.noOp();        	
        } finally {
        	db.endTransaction();
        }
        
	    // Zeroing the timestamp is what makes hasData(CAMPINGINFO) return false.
	    if (result) {
	    	AppSettings.offlineCampingTimestamp = 0;
	    	AppSettings.saveOfflineCampingTimestamp(context);
	    }
	}
	
    /**
     * Deletes every row with flag bit 2 set, the bit that updateFlags sets for speed camera
     * categories. It then resets offlineTimestamp, the marker hasData uses for SPEEDCAMS. The
     * transaction and failure handling follow clearCampingInfo.
     */
    public static void deleteFlaggedPois(Context context) 
    {
        boolean result = false;
        
        SQLiteDatabase db = PoibaseApp.instance.getPoiDatabase();
        db.beginTransactionNonExclusive();
        try {
        	
        	db.delete("pois", "(flag & 2 = 2)", null);
        	
            db.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
        	AppUtils.noOp();        	
        } finally {
        	db.endTransaction();
        }
        
	    if (result) {
	    	AppSettings.offlineTimestamp = 0L;
	    	AppSettings.saveOfflineTimestamp(context);
	    }
	}
    
	/**
	 * Same pattern as clearCampingInfo, using PoiStore.deleteKnownCategories and the diesel
	 * timestamp.
	 */
	public static void clearDiesel(Context context) 
	{
        boolean result = false;
        
        SQLiteDatabase db = PoibaseApp.instance.getPoiDatabase();
        db.beginTransactionNonExclusive();
        try {
        	PoiStore.deleteKnownCategories(db);
            
            db.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
        	AppUtils.noOp();        	
        } finally {
        	db.endTransaction();
        }
        
	    if (result) {
	    	AppSettings.offlineDieselTimestamp = 0;
	    	AppSettings.saveOfflineDieselTimestamp(context);
	    }
	}

    /**
     * Same pattern as clearCampingInfo, using PoiStore.deleteSpecialCategories and
     * highwayPoisTimestamp.
     */
    public static void clearHighway(Context context) 
    {
        boolean result = false;
        
        SQLiteDatabase db = PoibaseApp.instance.getPoiDatabase();
        db.beginTransactionNonExclusive();
        try {
        	PoiStore.deleteSpecialCategories(db);
            
            db.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
        	AppUtils.noOp();        	
        } finally {
        	db.endTransaction();
        }
        
	    if (result) {
	    	AppSettings.highwayPoisTimestamp = 0;
	    	AppSettings.saveHighwayPoisTimestamp(context);
	    }
	}

    /**
     * Same pattern as clearCampingInfo, using PoiStore.deleteOtherCategories and
     * offlinePoisTimestamp. downloadDiff calls it whenever the category selection is not a
     * superset of the previous one.
     */
    public static void clearPois(Context context)
    {
        boolean result = false;
        
        SQLiteDatabase db = PoibaseApp.instance.getPoiDatabase();
        db.beginTransactionNonExclusive();
        try {
        	PoiStore.deleteOtherCategories(db);
            
            db.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
        	AppUtils.noOp();        	
        } finally {
        	db.endTransaction();
        }
        
	    if (result) {
	    	AppSettings.offlinePoisTimestamp = 0L;
	    	AppSettings.saveOfflinePoisTimestamp(context);
	    }
    }
    
    public static int[] indices = {-1, -1, -1, -1};
    
	/**
	 * A mode counts as loaded when its stored timestamp is nonzero. ALL also counts highway POIs,
	 * while ALL_FOR_USER leaves them out. A null mode matches no branch and reaches the throw.
	 */
	public static boolean hasData(DownloadMode downloadMode) 
	{		
		if (downloadMode == OfflinePois.DownloadMode.SPEEDCAMS) {
	    	return AppSettings.offlineTimestamp != 0;
		} else if (downloadMode == OfflinePois.DownloadMode.POIS) {
	    	return AppSettings.offlinePoisTimestamp != 0;
		} else if (downloadMode == OfflinePois.DownloadMode.CAMPINGINFO) {
	    	return AppSettings.offlineCampingTimestamp != 0;
        } else if (downloadMode == DownloadMode.DIESEL) {
            return AppSettings.offlineDieselTimestamp != 0;
        } else if (downloadMode == OfflinePois.DownloadMode.HIGHWAY_POIS) {
            return AppSettings.highwayPoisTimestamp != 0;
	    } else if (downloadMode == OfflinePois.DownloadMode.ALL) {
			return AppSettings.offlineTimestamp != 0 || AppSettings.offlinePoisTimestamp != 0 || AppSettings.offlineCampingTimestamp != 0 
		                || AppSettings.offlineDieselTimestamp != 0 || AppSettings.highwayPoisTimestamp != 0;
	    } else if (downloadMode == OfflinePois.DownloadMode.ALL_FOR_USER) {
            return AppSettings.offlineTimestamp != 0 || AppSettings.offlinePoisTimestamp != 0 || AppSettings.offlineCampingTimestamp != 0 
                    || AppSettings.offlineDieselTimestamp != 0; 
		} else {
			throw new IllegalArgumentException("mode not implemented Exception OfflinePOIs!");
		}
	}
	
    
    /**
     * The aggregate modes run the five loads one after another in the order shown. The null filter
     * makes the POIS load read the saved "offlinePOIs" filter.
     */
    public static void loadOffline(Context context, LoadType type, DownloadMode downloadMode)
    {
    	if (downloadMode == DownloadMode.ALL || downloadMode == DownloadMode.ALL_FOR_USER) {
	    	OfflinePois.loadOfflineData(context, type, DownloadMode.SPEEDCAMS, null);
	    	OfflinePois.loadOfflineData(context, type, DownloadMode.POIS, null);
	    	OfflinePois.loadOfflineData(context, type, DownloadMode.CAMPINGINFO, null);
	    	OfflinePois.loadOfflineData(context, type, DownloadMode.DIESEL, null);
	    	OfflinePois.loadOfflineData(context, type, DownloadMode.HIGHWAY_POIS, null);
	    } else {
	    	OfflinePois.loadOfflineData(context, type, downloadMode, null);
	    }
    }
    
    /* 
     * Lokal gespeicherte POIs der Kategorien im Umkreis der aktuellen Position
     */
    public static ArrayList<Poi> getPoisByCategories(HashSet<Integer> categories, int radiusKm) 
    {
	    // 500 is only an initial capacity; the list grows with the number of results.
	    final ArrayList<Poi> poiList = new ArrayList<Poi>(500);
	    
    	// An empty category set returns an empty list without querying.
    	if (categories.size() > 0) {
    		final PoiQuery request = new PoiQuery();
    		Iterator<Integer> iterator = categories.iterator();
    		String catIds = "";
    		while (iterator.hasNext()) {
    			// Each id is prefixed with a comma, e.g. {5,9} gives ",5,9"; substring(1) below
    			// drops the first comma to give "5,9".
    			catIds += ","+iterator.next();  
    		}
    		request.categoryId = catIds.substring(1);
    		request.poiType = "pois";
    	    // The query box is derived from radiusKm around PoiwarnerService.lastLocation.
    	    GeoUtils.Bounds bb = GeoUtils.boundingBoxAround(radiusKm, PoiwarnerService.lastLocation);
    	    request.setBbox(bb.minLon, bb.maxLon, bb.minLat, bb.maxLat);
    	    
        	final PoiServerClient.PoiResultListener listener = new PoiServerClient.PoiResultListener() {

				@Override
				public boolean onPoi(Poi poi, Object context) {
					poiList.add(poi);
					return true;
				}

				@Override
				public boolean onPageInfo(int total, int current, int size,
						String offlineTimestamp, Object context) {
					return true;
				}
        	};
        	
        	// The returned list holds whatever the listener received by the time queryLocalPois
        	// returns.
        	PoibaseApp.instance.getServerClient().queryLocalPois(request, listener, null);
    	}
    	return poiList;
    }
    
    /* 
     * Lokal gespeicherte POIs der Kategorie 167867 in den Kacheln und ihren Nachbarn
     */
    public static ArrayList<Poi> getHighwayPois(HashSet<String> quadkeys, int radiusKm) 
    {
	    final ArrayList<Poi> poiList = new ArrayList<Poi>(500);
	    
	    if (quadkeys.size() > 0) {
    		final PoiQuery request = new PoiQuery();
    		// Queries one fixed category id on the local store.
    		request.categoryId = Integer.toString(167867);
    		
    		// also get pois from neighbouring tiles
    		ArrayList<String> newKeys = new ArrayList<String>(quadkeys.size());
    		Iterator<String> qmatches = quadkeys.iterator();
    		while (qmatches.hasNext()) {
    			String qmatch = qmatches.next();
    			// Each key must have the form "a-b" with two integers. A key without "-" throws
    			// ArrayIndexOutOfBoundsException, and a non-numeric part throws
    			// NumberFormatException. The two parts and radiusKm go to GeoUtils.quadKey, e.g.
    			// "12-34" becomes quadKey(12, 34, radiusKm).
    			String[] keys = qmatch.split("-");
    			String newKey = GeoUtils.quadKey(Integer.parseInt(keys[0]), Integer.parseInt(keys[1]), radiusKm);
    			newKeys.add(newKey);
    		}
    		
    		// merge keys, minimize size!
    		GeoUtils.compactKeys(newKeys, radiusKm);
    		
            // die keys werden als String uebergeben
    		String tiles = "";
            Iterator<String> quads = newKeys.iterator();
            while (quads.hasNext()) {
            	tiles = tiles + "," + quads.next();
            }
    		
    		// Drops the leading comma in the same way as the category list in getPoisByCategories.
    		request.setTileId(tiles.substring(1));
            
        	final PoiServerClient.PoiResultListener listener = new PoiServerClient.PoiResultListener() {

				@Override
				public boolean onPoi(Poi poi, Object context) {
					poiList.add(poi);
					return true;
				}

				@Override
				public boolean onPageInfo(int total, int current, int size,
						String offlineTimestamp, Object context) {
					return true;
				}
        	};
        	
        	PoibaseApp.instance.getServerClient().queryLocalPois(request, listener, null);
    	}
    	return poiList;
    }
    
    /* 
     * Lokal gespeicherte Tankstellen in den Kacheln und ihren Nachbarn;
     * onlyHighway: TRUE nur mit Flag 128, FALSE nur ohne, null alle
     */
    public static ArrayList<Poi> getPetrolStations(HashSet<String> quadkeys, int radiusKm, final Boolean onlyHighway) 
    {
	    final ArrayList<Poi> poiList = new ArrayList<Poi>(500);
	    
	    if (quadkeys.size() > 0) {
    		final PoiQuery request = new PoiQuery();
    		// Same tile handling as getHighwayPois, but for a different fixed category id, with
    		// the results filtered by flag below.
    		request.categoryId = Integer.toString(167896);
    		
    		// also get pois from neighbouring tiles
    		ArrayList<String> newKeys = new ArrayList<String>(quadkeys.size());
    		Iterator<String> qmatches = quadkeys.iterator();
    		while (qmatches.hasNext()) {
    			String qmatch = qmatches.next();
    			String[] keys = qmatch.split("-");
    			String newKey = GeoUtils.quadKey(Integer.parseInt(keys[0]), Integer.parseInt(keys[1]), radiusKm);
    			newKeys.add(newKey);
    		}
    		
    		// merge keys, minimize size!
    		GeoUtils.compactKeys(newKeys, radiusKm);
    		
            // die keys werden als String uebergeben
    		String tiles = "";
            Iterator<String> quads = newKeys.iterator();
            while (quads.hasNext()) {
            	tiles = tiles + "," + quads.next();
            }
    		
    		request.setTileId(tiles.substring(1));
    		
    		String highwayLog = "getAllPetrolStationsInTileIds highwaystations: " + onlyHighway;
            
        	final PoiServerClient.PoiResultListener listener = new PoiServerClient.PoiResultListener() {

				@Override
				public boolean onPoi(Poi poi, Object context) {
					String poiLog = "getAllPetrolStationsInTileIds onPoiParsed: " + onlyHighway + " " + poi.flags;
					// Keeps a POI when it matches onlyHighway against flag 128, or when
					// onlyHighway is null. The match is by identity with the Boolean.TRUE and
					// Boolean.FALSE constants, which autoboxing and Boolean.valueOf return.
					if ( (onlyHighway == Boolean.TRUE && GeoUtils.hasLongFlag(poi.flags, 128L)) 
							|| (onlyHighway == Boolean.FALSE && !GeoUtils.hasLongFlag(poi.flags, 128L))
							|| onlyHighway == null ) {
						poiList.add(poi); 
					}
					return true;
				}

				@Override
				public boolean onPageInfo(int total, int current, int size,
						String offlineTimestamp, Object context) {
					String totalLog = "getAllPetrolStationsInTileIds total: " + total;
					return true;
				}
        	};
        	
        	PoibaseApp.instance.getServerClient().queryLocalPois(request, listener, null);
    	}
    	return poiList;
    }

	/**
	 * Runs one download for one mode and keeps the database and timestamps consistent. All inserts
	 * happen inside one outer transaction, which commits only when every page or import step
	 * finished, so a failed step rolls the batch back. Listeners share state through final holder
	 * objects, because anonymous classes can only capture final variables. Category fetching and
	 * timestamp recording happen only after a successful run, and a full import of SPEEDCAMS
	 * triggers a follow-up UPDATE through recursion.
	 */
	public static void loadOfflineData(final Context context, LoadType type, DownloadMode downloadMode, CategoryFilter inputFilter)
	{               
        // These three modes have no incremental update, so an UPDATE returns at once. This is also
        // why the recursive follow-up call at the end does nothing for them.
        if (type == LoadType.UPDATE
                && (downloadMode == DownloadMode.CAMPINGINFO
                        || downloadMode == DownloadMode.DIESEL
                        || downloadMode == DownloadMode.HIGHWAY_POIS)) {
            return;     // kein Update fuer diese Modi
        }
        
        String startLog = "loadOfflineData: " + type.name() + "/" + downloadMode.name();
        final PoiQuery offlineRequest = new PoiQuery();

        // Category ids seen on POIs but absent from the category cache; they are fetched in one
        // request after commit.
        final Set<Integer> missingCategories = new HashSet<Integer>();
        // Category ids whose icon load was already started in this run, so each icon is requested
        // at most once.
        final Set<Integer> knownPbids = new HashSet<Integer>();
        
        // Used as a mutable "last page reached" flag from inside the listeners: non-empty means
        // the paging loop stops.
        final ArrayList<Boolean> loadComplete = new ArrayList<Boolean>();
        
        final PoiStore poiStore = new PoiStore();
        final SQLiteDatabase db = PoibaseApp.instance.getPoiDatabase();
        // Compiled once and reused for every insert in this run; PoiStore.insertPoi binds the 16
        // placeholders.
        final SQLiteStatement insertPoi = db.compileStatement("INSERT INTO pois(id,lat,lon,tile,category,dir1,dir2,modified,flag,txt_name,tel,openings,txt_search,txt_label,txt_descr,syncflag) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

    	CategoryFilter cf;
    	// With no explicit filter, a POIS load uses the filter saved under "offlinePOIs",
    	// reloading its categories first. Other modes keep the given filter, which may be null.
    	if (downloadMode == DownloadMode.POIS && inputFilter == null) {
    		// gespeicherten Filter laden und die Kategorien frisch einlesen
    		String fileName = "offlinePOIs";
    	    cf = CategoryFilter.load(fileName);
    	    cf.loadCategories();
    	} else {
    		cf = inputFilter;
    	}
    	
        if (type == LoadType.UPDATE) {
            // If we do an UPDATE then load only the changes
        	if (downloadMode == DownloadMode.SPEEDCAMS) {
                if (!hasData(DownloadMode.SPEEDCAMS)) {
                	// no speedcams available for update...
                	return;
                }
                // The since date never goes below 31536000, so a zero timestamp still produces a
                // valid date.
                long validFrom = Math.max(AppSettings.offlineTimestamp, 31536000L);
                offlineRequest.since = AppUtils.formatIsoDate(validFrom);
        	} else if (downloadMode == DownloadMode.POIS) {
            	String timestampLog = "pois timestamp: " + AppSettings.offlinePoisTimestamp;
                long validFrom = Math.max(AppSettings.offlinePoisTimestamp, 31536000L);
            	offlineRequest.since = AppUtils.formatIsoDate(validFrom);
            } else {
    			throw new IllegalArgumentException("OfflinePOIs UpdateAll not supported here!");
            }
        }

        // Kategorien der Anfrage je nach Modus
        if (downloadMode == DownloadMode.SPEEDCAMS) {                
            offlineRequest.poiType = "speedcams";
        } else if (downloadMode == DownloadMode.POIS) {
        	// A POIS request without categories is not sent. The method returns before any
        	// transaction begins, so nothing is deleted or changed.
        	if (cf.loadedIds == null || cf.loadedIds.size() == 0) {
        		// requests without a filter are not allowed!
        		return;
        	} else {
             	offlineRequest.categoryId = cf.getLoadedIdsString();
        	}
        } else if (downloadMode == DownloadMode.CAMPINGINFO) {
            // all user-selected camping sites
            offlineRequest.categoryId = AppUtils.formatNumberRanges(CampingFilters.ratingStore.allRatingIds());
        } else if (downloadMode == DownloadMode.DIESEL) {
        	// Uses the categories of the route returned by findActiveRoute.
        	offlineRequest.categoryId = AppUtils.formatNumberRanges(WarnerRouteManager.instance.findActiveRoute().categories);
        
        } else if (downloadMode == DownloadMode.HIGHWAY_POIS) {
        	// Highway POIs cover both fixed categories used by getHighwayPois and
        	// getPetrolStations.
        	ArrayList<Integer> catIds = new ArrayList<Integer>(2);
        	catIds.add(167867);
        	catIds.add(167896);
        	offlineRequest.categoryId = AppUtils.formatNumberRanges(catIds);
        } else {
    		throw new IllegalArgumentException("OfflinePOIs DownloadAll not supported here!");
        }
        
        	// Localised fields use the current language code, and camping info also requests text
        	// items.
        	String extendAttr = "latest_up_vote,longitude,latitude,deleted,modified,categories,settings,name/"+AppUtils.getLanguageCode()
        			+",contact/tel,contact/opening_times"
        			+",text/description/"+AppUtils.getLanguageCode()
        			+",text/description_short/"+AppUtils.getLanguageCode()
        			+",label/"+AppUtils.getLanguageCode();
    	    if (downloadMode == DownloadMode.CAMPINGINFO) {
    	    	extendAttr += ",text/text_items";
    	    }
    	    offlineRequest.attributes = extendAttr;
    	    // All four bounds are NaN here, unlike the box that getPoisByCategories builds around
    	    // the position.
    	    offlineRequest.setBbox(Double.NaN, Double.NaN, Double.NaN, Double.NaN);

        int size;
        // Page size is 500 below Lollipop and 1000 from Lollipop on.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            size = 500;
        } else {
            size = 1000;	 
        } 

        // Receives only the first server page's timestamp; it stays empty on the import path.
        final StringBuilder offlineTimestamp = new StringBuilder("");
        final AtomicInteger total = new AtomicInteger(0);
        final AtomicInteger loaded = new AtomicInteger(0);

        // note: increase progress only every x ms, otherwise only db-stuff is done in progress (& ui events)
        final AtomicLong lastProgress = new AtomicLong(SystemClock.elapsedRealtime());
        
        boolean transaction;
        boolean finished;

        // Outer transaction for the whole load. In Android, a nested transaction that ends without
        // setTransactionSuccessful makes the outer one roll back as well. A failed UPDATE pre-step
        // or a failed clear step therefore undoes everything.
        db.beginTransactionNonExclusive();
        // An UPDATE first applies server changes to the existing rows in a nested transaction,
        // then continues to the server download below, which fetches them again and records the
        // sync time.
        if (type == LoadType.UPDATE) {
        	if (downloadMode == DownloadMode.SPEEDCAMS) {
	            // Update all cached speedcams
	            List<Integer> appCachedCategories = new ArrayList<Integer>();
	            // Collects the ids of all cached categories that report isSpeedcams, and requests
	            // only those categories in the update.
	            List<Integer> allIds = CacheManager.poiCache.getPoiIds();
	            for (int i = 0, size2 = allIds.size(); i < size2; i++) {
	                int id = allIds.get(i).intValue();
	                Category poiCat = CacheManager.poiCache.getPoi(id);
	                if (poiCat != null && poiCat.isSpeedcams()) {
	                	appCachedCategories.add(poiCat.poiId);
	                }
	            }
	            offlineRequest.categoryId = AppUtils.formatNumberRanges(appCachedCategories);
        	} else if (downloadMode == DownloadMode.POIS) {
	    		offlineRequest.categoryId = cf.getLoadedIdsString();
        	} else {
        		throw new IllegalArgumentException("OfflinePOIs Update Camping.info not supported here!");
        	}
        	
            // Cleared so that the flag from an earlier loop starts empty.
            loadComplete.clear();
            db.beginTransactionNonExclusive();
            int page = 0;
            finished = true;
            try {
	            do { 
	                // Page n requests offset size*n, e.g. page 2 with size 1000 starts at 2000.
	                offlineRequest.limit = Integer.toString(size);
	                offlineRequest.offset = Integer.toString(size * page);			                
	
	                final PoiServerClient.PoiResultListener listener = new PoiServerClient.PoiResultListener() {
	
	                    @Override
	                    public boolean onPoi(Poi poi, Object context) {
	
	                    	// A changed poi replaces its row; a deleted one is only removed.
	                    	poiStore.deletePoi(db, poi);
	                    	// Deleting first keeps a changed POI from appearing twice; a deleted
	                    	// POI is only removed.
	                    	if (!poi.deleted)
	                    		poiStore.insertPoi(insertPoi, poi, GeoUtils.latLngToQuadKey(poi.latitude, poi.longitude, 23));
	                        return true;
	                    }
	
	                    @Override
	                    public boolean onPageInfo(int totalCount, int current, int maxSize, String timestamp, Object ctx)
	                    {
	
	                        String debugText = "load: " + current + "/" + maxSize + "/" + totalCount;
	                        
	                        total.set(totalCount);
	                        loaded.set(current);
	                        
	                        // Last page reached when current + maxSize covers totalCount, e.g.
	                        // current 2000, maxSize 1000 and totalCount 2500.
	                        if (current + maxSize >= totalCount) {
	                        	loadComplete.add(true);
	                        }
	                        return true;
	                    }
	                };
	
	                // A false return ends the loop and marks the pre-step as failed.
	                finished = PoibaseApp.instance.getServerClient().queryPoisFromServer(offlineRequest, listener, null);
	                page++;
	            } while (finished && (loadComplete.size() == 0));
	            
	            // Only a complete run marks the nested transaction successful; otherwise its
	            // changes and the outer transaction roll back.
	            if (finished) {
	            	db.setTransactionSuccessful();
	            	transaction = true;
	            } else {
	            	transaction = false;
	            }
            } catch (Exception e) {
            	transaction = false;
            } finally {
            	db.endTransaction();
            }
        } else {
        	// A full download has no pre-step, so it starts in the successful state.
        	finished = true;
        	transaction = true;
        }

        try {
            // Full loads of camping, speedcams and diesel import their export database. Highway
            // POIs do the same unless skipUpdate is set. Every other case pages from the server
            // below.
            if (downloadMode == DownloadMode.CAMPINGINFO
            		|| (downloadMode == DownloadMode.SPEEDCAMS && type != LoadType.UPDATE)
            		|| downloadMode == DownloadMode.DIESEL
            		|| (downloadMode == DownloadMode.HIGHWAY_POIS && offlineRequest.since == null && !OfflinePois.skipUpdate)) {
            	// alte Daten loeschen und aus der Offline-Datenbank des Modus importieren
            	if (downloadMode == DownloadMode.SPEEDCAMS) {
            		// Each clear runs a nested transaction here, so the old rows are deleted
            		// together with the new import or not at all.
            		deleteFlaggedPois(PoibaseApp.instance.getApplicationContext());
            	} else if (downloadMode == DownloadMode.CAMPINGINFO) {
            		clearCampingInfo(PoibaseApp.instance.getApplicationContext());
            	} else if (downloadMode == DownloadMode.DIESEL) {
            		clearDiesel(PoibaseApp.instance.getApplicationContext());
            	} else if (downloadMode == DownloadMode.HIGHWAY_POIS) {
            		clearHighway(PoibaseApp.instance.getApplicationContext());
            	}
            	
            	PoiStore importStore = new PoiStore();
            	// openExportDatabase is called with the mode, so each mode reads its own export
            	// database.
            	SQLiteDatabase importDb = PoibaseApp.instance.openExportDatabase(context, downloadMode);
            	PoiStore.PoiCursor reader = importStore.new PoiCursor(importDb, "");
            	int count = reader.cursor.getCount();
            	Poi poi = reader.readNextPoi();
            	int imported = 0;
            	while (poi != null) {
            		// Progress is reported only to a BaseActivity, at most once every 200 ms, as
            		// imported out of the cursor's row count.
            		if (context instanceof BaseActivity) {
            			imported++;
            			if (SystemClock.elapsedRealtime() - lastProgress.get() > 200) {
            				lastProgress.set(SystemClock.elapsedRealtime());
            				((BaseActivity) context).updateProgress(count, imported);
            			}
            		}
            		
            		// Rows marked deleted are skipped, because the table was cleared above.
            		if (!poi.deleted) {
            			poiStore.insertPoi(insertPoi, poi, GeoUtils.latLngToQuadKey(poi.latitude, poi.longitude, 23));
            			
            			// A category missing from the cache is queued for fetching. A cached
            			// category without an icon gets a single disk-only icon load per run.
            			for (int i = 0; i < poi.categoryIds.size(); i++) {
            				int catId = poi.categoryIds.get(i).intValue();
            				Category poiCat = CacheManager.poiCache.getPoi(catId);
            				if (poiCat == null) {
            					missingCategories.add(catId);
            				} else if (!CacheManager.iconCache.hasIcon(poiCat.poiId)) {
            					if (!knownPbids.contains(poiCat.poiId)) {
            						knownPbids.add(poiCat.poiId);
            						CacheManager.iconCache.loadIcon(poiCat.poiId, IconCache.IconLoadMode.SAVE_TO_DISK_ONLY);
            					}
            				}
            			}
            		}
            		poi = reader.readNextPoi();
            	}
            	reader.close();
            	
            	// Zeitstempel des Imports aus der Offline-Datenbank lesen
            	ValueStore valueTable = new ValueStore();
            	// Reads the timestamp from row 0, column -1 of valuestbl. At most the first
            	// matching row is used.
            	Cursor cursor = PoibaseApp.instance.openExportDatabase(context, downloadMode)
            			.rawQuery("select row,col,val from valuestbl where row=0 and col=-1 order by row,col", null);
            	ValueStore.ValueRow importTimestamp;
            	// With no timestamp row, no mode timestamp is saved, but the imported rows still
            	// commit.
            	if (cursor == null || !cursor.moveToFirst()) {
            		importTimestamp = null;
            	} else {
            		importTimestamp = valueTable.new ValueRow();
            		importTimestamp.row = Integer.parseInt(cursor.getString(0));
            		importTimestamp.col = Integer.parseInt(cursor.getString(1));
            		importTimestamp.value = cursor.getString(2);
            		cursor.moveToNext();
            	}
            	
            	if (importTimestamp != null) {
            		String importLog = "read import-timestamp: " + importTimestamp.value;
            		if (downloadMode == DownloadMode.CAMPINGINFO) {
            			// Long.valueOf throws on a non-numeric value. The outer catch then sets
            			// transaction to false and the import rolls back.
            			AppSettings.offlineCampingTimestamp = Long.valueOf(importTimestamp.value);
            			AppSettings.saveOfflineCampingTimestamp(context);
            		} else if (downloadMode == DownloadMode.DIESEL) {
            			AppSettings.offlineDieselTimestamp = Long.valueOf(importTimestamp.value);
            			AppSettings.saveOfflineDieselTimestamp(context);
            		} else if (downloadMode == DownloadMode.SPEEDCAMS) {
            			AppSettings.offlineTimestamp = Long.valueOf(importTimestamp.value);
            			AppSettings.saveOfflineTimestamp(context);
            		} else if (downloadMode == DownloadMode.HIGHWAY_POIS) {
            			AppSettings.highwayPoisTimestamp = Long.valueOf(importTimestamp.value);
            			AppSettings.saveHighwayPoisTimestamp(context);
            		} else {
            			throw new IllegalArgumentException("not supported type (72783)!");
            		}
            	} else {
            		String missingLog = "timestamp offline missing! " + downloadMode;
            	}
            	
            	if (cursor != null) {
            		cursor.close();
            	}
            	// The export database is deleted once read, whether or not a timestamp was found.
            	PoibaseApp.instance.deleteExportDatabase(downloadMode);
            	finished = true;
        	} else {
            	// POIs seitenweise vom Server laden
	            int page = 0;
	            loadComplete.clear();

	            do { 
	            	// Starts at -1 per page, so the first POI of a page counts as offset 0 added
	            	// to loaded.
	            	final AtomicInteger progressCount = new AtomicInteger(-1);
	            	
	                offlineRequest.limit = Integer.toString(size);
	                offlineRequest.offset = Integer.toString(size * page);
	                
	                final Context progressContext = context;
	                final PoiServerClient.PoiResultListener listener = new PoiServerClient.PoiResultListener() {
	
	                    @Override
	                    public boolean onPoi(Poi poi, Object ctx) {
	                    	
	                    	if (progressContext instanceof BaseActivity) {
	                    		// loaded holds the current value from the last onPageInfo, so the
	                    		// position is that value plus the index within the page, e.g. 2000
	                    		// + 5. The UI is updated at most every 1500 ms.
	                    		int current = progressCount.incrementAndGet() + loaded.get();
	                            if (SystemClock.elapsedRealtime() - lastProgress.get() > 1500) {
	                            	lastProgress.set(SystemClock.elapsedRealtime());
	                            	
                                    int maxCount = total.get();
                                    DecimalFormat formatter = new DecimalFormat();
                                    String message = PoibaseApp.instance.getString(R.string.dialog_message_1);
                                    message += "\n("+formatter.format(current)+" "+PoibaseApp.instance.getString(R.string.of)+" "+formatter.format(maxCount)+" POIs)";
                                    ((BaseActivity)progressContext).updateProgress(maxCount, current, message);
	                            }
	                    	}

	                    	if (!poi.deleted) {
	                    		String quadKey = GeoUtils.latLngToQuadKey(poi.latitude, poi.longitude, 23);
	                			poiStore.insertPoi(insertPoi, poi, quadKey);
                	
                	    		// fehlende Kategorien und Icons merken bzw. laden
    			            	for (int i = 0; i < poi.categoryIds.size(); i++) {
    			            		int catId = poi.categoryIds.get(i).intValue();
    			            		Category poiCat = CacheManager.poiCache.getPoi(catId);
    			            		if (poiCat == null) {
    			            			missingCategories.add(catId);
    			            		} else {
    			    	    			if (!CacheManager.iconCache.hasIcon(poiCat.poiId)) {
    			    	    				if (!knownPbids.contains(poiCat.poiId)) {
    			    	    					knownPbids.add(poiCat.poiId);
    			                				CacheManager.iconCache.loadIcon(poiCat.poiId, IconCache.IconLoadMode.SAVE_TO_DISK_ONLY);
    			    	    				}
    			            			}
    			            		}
    			            	}
	                    	}
	                    	return true;
	                    }
	
	                    @Override
	                    public boolean onPageInfo(int totalCount, int current, int maxSize, String timestamp, Object ctx)
	                    {
	                        String debugText = "load: " + current + "/" + maxSize + "/" + totalCount;
	                        
	                        total.set(totalCount);
	                        loaded.set(current);
	                        
		                    // Only the first page's timestamp is kept, so the stored sync time is
		                    // the one from the start of the download.
		                    if (offlineTimestamp.length() == 0) {
		                    	offlineTimestamp.append(timestamp);
		                    }
		                    
	                        if (current + maxSize >= totalCount) {
	                        	loadComplete.add(true);
	                        }
	                        return true;
	                    }
	                };
	
	                finished = PoibaseApp.instance.getServerClient().queryPoisFromServer(offlineRequest, listener, null);
	                page++;
	            } while (finished && (loadComplete.size() == 0));
        	}
            
            // The outer transaction commits only when the last step finished.
            if (finished) {
            	db.setTransactionSuccessful();
            } else {
            	transaction = false;
            }
        } catch (final Exception e) {
        	// Any exception makes endTransaction roll back, and skips categories, timestamps and
        	// the follow-up update.
        	transaction = false;
        	e.printStackTrace();
        } finally {
        	db.endTransaction();
        }
        
        String tlog = "r/m"+finished+"/"+type.name()+"/"+downloadMode.name();

    	// Everything below runs only after a successful commit.
    	if (transaction) { 
    		if (cf != null) {
        		HashSet<Integer> tmpSet = cf.loadedIds;
        		if (tmpSet != null && !tmpSet.isEmpty()) {
        			Iterator<Integer> ids = tmpSet.iterator();
	            	int catId = 0;
			   		while (ids.hasNext()) {
			   			catId = ids.next().intValue();
		            	// Categories in the filter that are unknown to the cache are fetched even
		            	// when no POI referenced them, so empty categories also reach the cache.
		            	if (null == CacheManager.poiCache.getPoi(catId)) {
		            		if (!missingCategories.contains(catId)) {
    		            		String addLog = "added because empty and no pois-collecting of category: " + catId;
    		            		missingCategories.add(Integer.valueOf(catId));
		            		}
		            	}
			   		}
        		}
    		}
    		
        	if (missingCategories.size() > 0) {
    	    	// update locally missing categories
    	    	PoiQuery missingCatsRequest = new PoiQuery();
    	    	String countLog = "categories to load: " + missingCategories.size();
    	    	List<Integer> intList = new ArrayList<Integer>(missingCategories.size());
		    	intList.addAll(missingCategories);
    	    	String catIdList = AppUtils.formatNumberRanges(intList);
    	    	// When the range string is empty, catId is left unset on the request.
    	    	if (!catIdList.isEmpty()) { 
    	    	    missingCatsRequest.catId = catIdList;
    	    	}
    	    	
    	    	missingCatsRequest.attributes = "all";
    	    	
    	    	missingCatsRequest.limit = "0";
    	    	
    	    	// The same set as knownPbids, so icons started during the POI phase are not
    	    	// requested again.
    	    	final Set<Integer> knownPbidsCat = knownPbids;
                final PoiServerClient.CategoryResultListener listener = new PoiServerClient.CategoryResultListener() {

                    @Override
                    public boolean onCategory(Category poiCat, Object ctx) {
                    	
                    	CacheManager.poiCache.putPoi(poiCat); 
                    	// The category is cached before its flags are rewritten, so rows stored
                    	// during this run get the category's flags.
                    	updateFlags(poiCat);
                    	
    	    			if (!CacheManager.iconCache.hasIcon(poiCat.poiId)) {
        	    			if (!knownPbidsCat.contains(poiCat.poiId)) {
        	    				if (context instanceof BaseActivity) {
        	    					((BaseActivity)context).setProgressMessage(context.getString(R.string.save)+" "+poiCat.name);
        	    				}
        	    				knownPbidsCat.add(poiCat.poiId);
	        	    			CacheManager.iconCache.loadIcon(poiCat.poiId, IconCache.IconLoadMode.SAVE_TO_DISK_ONLY);

        	    			}
    	    			}
    	    			return true;
                    }

                    @Override
                    public boolean onCategoryPageInfo(int totalCount, int current, int max, String msg, Object ctx) {
                    	return true;
                    }
                };

                PoibaseApp.instance.getServerClient().cacheCategories(missingCatsRequest, listener, null);
        	}

        	String datetimeLog = "datetime: " + offlineTimestamp.toString();
    		if (offlineTimestamp.length() > 0) {
    			if (downloadMode == OfflinePois.DownloadMode.SPEEDCAMS) {
	            	// The ISO string is parsed, and getTimeOrDefault receives the current time as
	            	// the second argument. Only the mode being loaded is updated. After an import
	            	// the builder is empty, so this block is skipped.
	            	AppSettings.offlineTimestamp = AppUtils.getTimeOrDefault(AppUtils.parseIsoDate(offlineTimestamp.toString()), System.currentTimeMillis());
	            	AppSettings.saveOfflineTimestamp(context);
	            } else if (downloadMode == OfflinePois.DownloadMode.POIS) {
	            	AppSettings.offlinePoisTimestamp = AppUtils.getTimeOrDefault(AppUtils.parseIsoDate(offlineTimestamp.toString()), System.currentTimeMillis());
	            	AppSettings.saveOfflinePoisTimestamp(context);
	            } else if (downloadMode == OfflinePois.DownloadMode.CAMPINGINFO) {
	            	AppSettings.offlineCampingTimestamp = AppUtils.getTimeOrDefault(AppUtils.parseIsoDate(offlineTimestamp.toString()), System.currentTimeMillis());
	            	AppSettings.saveOfflineCampingTimestamp(context);
    			} else if (downloadMode == OfflinePois.DownloadMode.DIESEL) {
    				AppSettings.offlineDieselTimestamp = AppUtils.getTimeOrDefault(AppUtils.parseIsoDate(offlineTimestamp.toString()), System.currentTimeMillis());
    				AppSettings.saveOfflineDieselTimestamp(context);
    			} else if (downloadMode == OfflinePois.DownloadMode.HIGHWAY_POIS) {
    				AppSettings.highwayPoisTimestamp = AppUtils.getTimeOrDefault(AppUtils.parseIsoDate(offlineTimestamp.toString()), System.currentTimeMillis());
    				AppSettings.saveHighwayPoisTimestamp(context);
    			}
    		}
        	
            // nach dem Import aus der Offline-Datenbank: Versionen sichern und Update nachladen
            if ((downloadMode == DownloadMode.CAMPINGINFO || downloadMode == DownloadMode.SPEEDCAMS || downloadMode == DownloadMode.DIESEL || downloadMode == DownloadMode.HIGHWAY_POIS)
            		&& offlineRequest.since == null && !OfflinePois.skipUpdate) {
                try {
                    // A failure to save versions is printed and does not stop the follow-up
                    // update.
                    AppSettings.saveDatabaseVersions(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                OfflinePois.loadOfflineData(context, LoadType.UPDATE, downloadMode, cf);
            }
        } 
	}

	/**
	 * Builds the category's flag mask and writes it to every row whose category column contains
	 * "#id#". Bits: 16 potentially mobile, 2 speedcams, 4 pois, 8 route, 64 bookmarked. Every bit
	 * except 32 is replaced, e.g. a bookmarked speedcam category gives 66, or 98 on rows that
	 * already had bit 32.
	 */
	public static void updateFlags(Category poiCat) {
	 	if (poiCat != null) {
			long catFlags = 0;
			if (poiCat.isPotentialMobile()) {
				catFlags |= 16L; 
			}
			if (poiCat.isSpeedcams()) {
				catFlags |= 2L;
			}
			if (poiCat.isPois()) {
				catFlags |= 4L;
			}
			if (poiCat.isRoute()) {
				catFlags |= 8L;
			}

			if (poiCat.isBookmarked()) {
				catFlags |= 64L;
			}
			
			SQLiteDatabase db = PoibaseApp.instance.getPoiDatabase();
            // update categoryflags, bit 32 bleibt erhalten
            db.execSQL("update pois set flag="+catFlags+" where category LIKE '%#"+poiCat.poiId+"#%' AND (flag & 32) == 0");

            // The second statement handles rows that had bit 32, ORing it back into the new mask.
            db.execSQL("update pois set flag="+(catFlags | 32L)
            		+" where category LIKE '%#"+poiCat.poiId+"#%' AND (flag & 32) == 32");
		}
	}

	/**
	 * Removes all POIs and resets every per-mode timestamp, all four database versions and the
	 * saved POI filter. The resets happen only after the delete commits.
	 */
	public static void clearAll(Context context) {
	    boolean result = false;
	    
	    SQLiteDatabase db = PoibaseApp.instance.getPoiDatabase();
	    db.beginTransactionNonExclusive();
	    try {
	    	// With an empty where clause, Android's delete removes every row of the table.
	    	db.delete("pois", "", null);
	        
	        db.setTransactionSuccessful();
	        result = true;
	    } catch (Exception e) {
	    	AppUtils.noOp();        	
	    } finally {
	    	db.endTransaction();
	    }

	    if (result) {
	    	AppSettings.offlineTimestamp = 0L;
	    	AppSettings.saveOfflineTimestamp(context);
	    	AppSettings.offlinePoisTimestamp = 0L;
	    	AppSettings.saveOfflinePoisTimestamp(context);
	    	AppSettings.offlineCampingTimestamp = 0;
	    	AppSettings.saveOfflineCampingTimestamp(context);
	    	AppSettings.offlineDieselTimestamp = 0;
	    	AppSettings.saveOfflineDieselTimestamp(context);
	    	AppSettings.highwayPoisTimestamp = 0;
	    	AppSettings.saveHighwayPoisTimestamp(context);
	    	// Zeroing these entries means the next saveDatabaseVersions stores version 0 for every
	    	// DatabaseType.
	    	AppSettings.databaseVersions[DatabaseType.DatabaseCamping.value] = 0;
	    	AppSettings.databaseVersions[DatabaseType.DatabaseSpeedcam.value] = 0;
	    	AppSettings.databaseVersions[DatabaseType.DatabaseDiesel.value] = 0;
	    	AppSettings.databaseVersions[DatabaseType.DatabaseHighway.value] = 0;
            // A failure while saving versions is printed and does not stop the file removal and
            // vacuum that follow, which run outside the transaction because VACUUM cannot run
            // inside one.
            try {
				AppSettings.saveDatabaseVersions(context);
			} catch (Exception e) {
				e.printStackTrace();
			}

	    	// remove the saved offline POI filter
	    	AppUtils.deleteInternalFile(context, "offlinePOIs");

	    	// shrink db
	    	db.execSQL("vacuum");
	    }
	}

    /**
     * Counts filled by countPois: flagged rows have bit 2 set, normal is the remainder, and
     * categories counts distinct category values.
     */
    public static class PoiCounts {
    	public int flagged;
    	public int normal;
    	public int categories;
    }
    
    /**
     * Runs three count queries. A null cursor or an empty result leaves the field at 0.
     */
    public static PoiCounts countPois() 
    {
    	PoiCounts ret = new PoiCounts();
    	SQLiteDatabase db = PoibaseApp.instance.getPoiDatabase();

		int total = 0;
		Cursor cursor = db.rawQuery("select count(id) from pois", null);
		if (cursor != null) {
				if (cursor.moveToFirst()) {
					total = cursor.getInt(0);
				}
			cursor.close();
		}
		
		// Abfrage
		cursor = db.rawQuery("select count(id) from pois where (flag & 2 = 2)", null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret.flagged = cursor.getInt(0);
			}
			cursor.close();
		}
		
		// Derived rather than queried, e.g. 1200 rows in total with 300 flagged gives normal =
		// 900.
		ret.normal = total - ret.flagged; 
		
		String debugBase = "gesamtzahl in Tabelle: "+total;
		// Abfrage
		cursor = db.rawQuery("select count(DISTINCT category) from pois", null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Counts distinct values of the whole category column, not distinct category ids,
				// so each combination of categories is counted once.
				ret.categories = cursor.getInt(0);
			}
			cursor.close();
		}
		
		return ret;
    }
    
    /**
     * Picks the oldest or youngest nonzero timestamp across all modes and the offline map. Zero
     * values are ignored, and 0 is returned only when all are zero. Example OLDEST: speedcams 100,
     * pois 50, others 0 gives 50.
     */
    public static long getTimestamp(TimestampMode mode) 
    {
    	long retValue = 0;

    	// separat ueber alle Werte iterieren
    	if (AppSettings.offlineTimestamp != 0) {
    		retValue = AppSettings.offlineTimestamp;
    	}

    	if (AppSettings.offlinePoisTimestamp != 0) {
        	if (retValue == 0 || (mode == TimestampMode.OLDEST && AppSettings.offlinePoisTimestamp < retValue)
        			|| (mode == TimestampMode.YOUNGEST && AppSettings.offlinePoisTimestamp > retValue)) {
        		retValue = AppSettings.offlinePoisTimestamp;
        	}
    	}

    	if (AppSettings.offlineCampingTimestamp != 0) {
        	if (retValue == 0 || (mode == TimestampMode.OLDEST && AppSettings.offlineCampingTimestamp < retValue)
        			|| (mode == TimestampMode.YOUNGEST && AppSettings.offlineCampingTimestamp > retValue)) {
        		retValue = AppSettings.offlineCampingTimestamp;
        	}
    	}

        // The map timestamp counts here, although hasData does not consider it.
        if (AppSettings.offlineMapTimestamp != 0) {
            if (retValue == 0 || (mode == TimestampMode.OLDEST && AppSettings.offlineMapTimestamp < retValue)
                    || (mode == TimestampMode.YOUNGEST && AppSettings.offlineMapTimestamp > retValue)) {
                retValue = AppSettings.offlineMapTimestamp;
            }
        }
    	
    	if (AppSettings.offlineDieselTimestamp != 0) {
        	if (retValue == 0 || (mode == TimestampMode.OLDEST && AppSettings.offlineDieselTimestamp < retValue)
        			|| (mode == TimestampMode.YOUNGEST && AppSettings.offlineDieselTimestamp > retValue)) {
        		retValue = AppSettings.offlineDieselTimestamp;
        	}
    	}
    	
    	if (AppSettings.highwayPoisTimestamp != 0) {
        	if (retValue == 0 || (mode == TimestampMode.OLDEST && AppSettings.highwayPoisTimestamp < retValue)
        			|| (mode == TimestampMode.YOUNGEST && AppSettings.highwayPoisTimestamp > retValue)) {
        		retValue = AppSettings.highwayPoisTimestamp;
        	}
    	}
    	return retValue;
    }
    
    /**
     * Whole hours since the mode's last update. CAMPINGINFO and null match no branch and keep
     * lastUpdate at 0, so the age is counted from the epoch.
     */
    public static double getAgeHours(DownloadMode downloadMode)
    {
    	long lastUpdate = 0;
    	if (downloadMode == DownloadMode.SPEEDCAMS) {
    		lastUpdate = AppSettings.offlineTimestamp;
    	} else if (downloadMode == DownloadMode.POIS) {
    		lastUpdate = AppSettings.offlinePoisTimestamp;
    	} else if (downloadMode == DownloadMode.DIESEL) {
            lastUpdate = AppSettings.offlineDieselTimestamp;
        } else if (downloadMode == DownloadMode.HIGHWAY_POIS) {
        	lastUpdate = AppSettings.highwayPoisTimestamp;
    	} else if (downloadMode == DownloadMode.ALL || downloadMode == DownloadMode.ALL_FOR_USER) {
    		lastUpdate = getTimestamp(TimestampMode.OLDEST);
    	}
    	long now = System.currentTimeMillis();
    	// Uses long arithmetic in seconds, so the hours are truncated before widening to double,
    	// e.g. a difference of 5400 s gives 1.0.
    	return (now/1000-lastUpdate/1000)/3600;
    }

}
