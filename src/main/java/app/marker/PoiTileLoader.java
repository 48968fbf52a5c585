/*
 * Loads the POIs of one map tile from the POI server and keeps their ids for placing markers.
 * fetchFromServer turns the quadkey into tile coordinates and a bounding box, and builds a query
 * from the speed-cam mode and the category filter. It stores each valid POI in the route cache and
 * its id in ids, then requests any categories the cache does not know. refreshMarkers compares
 * those ids with the visible map area, adding or removing marker objects up to maxObjects, while
 * updateMarkers hands them to the route cache for display. ids and idSet change together under
 * lock, and mutex and the shared requestLimiter keep refreshes from piling up.
 */
package app.marker;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.MapObject;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;
import app.destinations.GeoUtils;
import app.destinations.WarnerRouteManager;
import app.gui.cockpit.MapController;
import app.poi.core.model.Poi;
import app.poi.model.Category;
import app.poi.model.PoiQuery;
import app.poi.model.PoiServerClient;
import app.camping.CampingFilters;

import poi.cache.CacheManager;
import poi.filter.CategoryFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

public class PoiTileLoader {

    /**
     * Quadkey of the last fetch.
     */
    public String lastQuery;
    /**
     * lastX and lastY receive the page offset and limit reported by the server.
     */
    public int lastX;
    public int lastY;
    public int totalResults;
    /**
     * Display order of POI ids, with speed cams at the front. idSet holds the same ids for
     * constant-time duplicate checks, and the two change together under lock.
     */
    public final CopyOnWriteArrayList<Integer> ids = new CopyOnWriteArrayList<>();
    public final HashSet<Integer> idSet = new HashSet<>(300);
    /**
     * Cap on markers counted as shown per refresh: 25 by default, and 4096 when camping or pro is
     * allowed or for version code eight. This is decided once, when the class loads.
     */
    public static int maxObjects = 25;
    static {
        if (AppUtils.isCampingOrProAllowed() || AppUtils.isVersionCodeEight()) {
            maxObjects =  1 << 12;
        }
    }
    /**
     * Per loader, only one refreshMarkers runs at a time; a call that finds it taken returns at
     * once instead of waiting.
     */
    public Semaphore mutex = new Semaphore(1);
    /**
     * Shared by all loaders: at most 100 refreshes can be in progress at once, and further calls
     * return without doing anything.
     */
    public static Semaphore requestLimiter = new Semaphore(100);
    public final Object lock = new Object();
    /**
     * Geographic box of the last fetched tile.
     */
    public GeoBoundingBox boundingBox;

    /**
     * Fills and returns the given loader. It returns null when the quadkey holds a character other
     * than 0 to 3, or when the server query did not complete.
     */
    public static PoiTileLoader fetchFromServer(PoiTileLoader loader, int tileDepth, String tileId) {
        loader.lastQuery = tileId;

        PoiQuery query;

        int x = 0;
        int y = 0;
        int i = tileId.length();
        int pos = 0;
        Point tile = null;
        // Each digit gives one bit of x and y, most significant first: 1 sets the x bit, 2 sets
        // the y bit, and 3 sets both through the fall-through into case 2. For quadkey 13, the 1
        // adds 2 to x, and the 3 adds 1 to x and 1 to y, giving tile (3, 1).
        while (i > 0) {                                 // Quadkey in Tile-Koordinaten umwandeln
            switch (tileId.charAt(pos)) {
                case '0': break;
                case '1': x += 1 << (i - 1);
                    break;
                case '3': x += 1 << (i - 1);
                case '2': y += 1 << (i - 1);
                    break;
                default:
                    // An invalid digit sets i to 0, which the decrement below turns into -1, so
                    // the check after the loop fails and null is returned. An empty quadkey skips
                    // the loop and yields tile (0, 0).
                    tile = null;
                    i = 0;
                    break;
            }
            i--;
            pos++;
        }
        if (i == 0) {
            tile = new Point(x, y);
        }
        if (tile == null) {
            return null;
        }

        // Den Tile in Bounding Box umwandeln
        Point topLeft = GeoUtils.tileToPixel(tile.x, tile.y);
        // The corners come from the pixel of this tile and of its diagonal neighbour (x+1, y+1),
        // converted at MapController.tileZoom.
        LatLng topLeftGeo = GeoUtils.tileToLatLng(topLeft.x, topLeft.y, MapController.tileZoom);
        Point rightDown = GeoUtils.tileToPixel(tile.x+1, tile.y+1);
        LatLng rightDownGeo = GeoUtils.tileToLatLng(rightDown.x, rightDown.y, MapController.tileZoom);
        loader.boundingBox = new GeoBoundingBox(new GeoCoordinate(topLeftGeo.latitude, topLeftGeo.longitude),
                    new GeoCoordinate(rightDownGeo.latitude, rightDownGeo.longitude));

        query = new PoiQuery();

        query.setTileId(tileId);
        // tileDepth is sent as the query limit.
        query.limit = "" + tileDepth;
        query.attributes = "latest_up_vote,settings,contact/currently_opened,contact/opening_times";

        // Speed-cam-only mode queries by POI type and ignores the category filter entirely.
        if (MapController.speedcamsOnly == 1) {
            query.poiType = "speedcams";
        } else {
            CategoryFilter categoryFilter = PoibaseApp.instance.getPoiUpdater().getCache();
            if (AppUtils.isCampingOrProAllowed()) {
                // In camping or pro mode, an empty or missing filter is replaced by one that
                // selects every rating id.
                if (categoryFilter == null || categoryFilter.size() == 0) {
                    if (categoryFilter == null) {
                        categoryFilter = new CategoryFilter();
                    }
                    Iterator<Integer> iterator = CampingFilters.ratingStore.allRatingIds().iterator();
                    while (iterator.hasNext()) {
                        categoryFilter.setSelected((int)iterator.next(), true);
                    }
                }
            }
            if (AppUtils.isVersionCodeEight()) {
                // For version code eight, an empty filter is filled with idsForType. The filter is
                // created only once there is at least one id, so a null or empty list leaves a
                // missing filter missing.
                if (categoryFilter == null || categoryFilter.size() == 0) {
                    ArrayList<Integer> cats = CampingFilters.idsForType();
                    if (cats != null) {
                        for (Integer cat : cats) {
                            if (categoryFilter == null) {
                                categoryFilter = new CategoryFilter();
                            }
                            categoryFilter.setSelected((int) cat, true);
                        }
                    }
                }
            }
            if (categoryFilter != null) {
                // loadCategories runs before the ids and exclusions are turned into query strings.
                categoryFilter.loadCategories();

                if (categoryFilter.size() > 0) {
                    query.categoryId = categoryFilter.getLoadedIdsString();
                }
                if (categoryFilter.excludedIds.size() > 0) {
                    // Excluded ids are sent as compact number ranges.
                    query.categoryIdExclude = (categoryFilter.excludedIds.size() > 0) ? AppUtils.formatNumberRanges(new ArrayList<>(categoryFilter.excludedIds)) : "";
                }
            }
        }

        // Collects the category ids of received POIs that the category cache lacks; a set is used
        // so each one is requested only once.
        final Set<Integer> catIds = new HashSet<>();
        // The loader is passed as source and comes back in each callback, which writes to it
        // through that argument.
        boolean done = PoibaseApp.instance.getServerClient().queryPois(query, new PoiServerClient.PoiResultListener() {
                @Override
                public boolean onPageInfo(int offset, int limit, int total, String xrequestId, Object source) {
                    PoiTileLoader loader = (PoiTileLoader)source;
                    loader.lastX = offset;
                    loader.lastY = limit;
                    loader.totalResults = total;
                    // lastSync is set only while it is still 0. It takes the date parsed from
                    // xrequestId, or the current time as the default.
                    if (PoibaseApp.instance.getPoiUpdater().lastSync == 0) {
                        PoibaseApp.instance.getPoiUpdater().lastSync = AppUtils.getTimeOrDefault(AppUtils.parseIsoDate(xrequestId), System.currentTimeMillis());
                    }

                    return true;
                }

                @Override
                public boolean onPoi(Poi poi, Object source) {
                    // Deleted or invalid POIs are neither cached nor listed.
                    if (poi.deleted != true && poi.isValid()) {
                        PoiTileLoader loader = (PoiTileLoader)source;
                        CacheManager.routeCache.addPoi(poi); //Sammelt alle POIs vom Server an oder aktualisiert sie

                        synchronized (loader.lock) {
                            // Duplicate ids are ignored. A new speed cam goes to index 0, so the
                            // speed cam received last comes first.
                            if (loader.idSet.contains(poi.poiId) == false) {
                                if ((poi.getPrimaryCategory() != null) && poi.getPrimaryCategory().isSpeedcams()) {
                                    loader.ids.add(0, poi.poiId);  // Speedcams voran
                                } else {
                                    loader.ids.add(poi.poiId);
                                }
                                loader.idSet.add(poi.poiId); // damit sie nicht doppelt eingereiht werden.
                            }
                        }

                        for (int categoryId : poi.categoryIds) {
                            if (CacheManager.poiCache.containsPoi(categoryId)== false) {
                                catIds.add(categoryId);
                            }
                        }
                    }

                    return true;
                }
            }, loader);

        // bei Bedarf unbekannte Kategorien nachladen
        if (catIds.size() > 0) {
            // This runs before done is checked, so categories are loaded even when the method then
            // returns null.
            PoiQuery catQuery = new PoiQuery();
            List<Integer> filterIds = new ArrayList<>();
            filterIds.addAll(catIds);
            String idFilter = AppUtils.formatNumberRanges(filterIds);

            // With an empty range string, no category id filter is set.
            if (!idFilter.isEmpty()) {
                catQuery.catId = idFilter;
            }
            catQuery.attributes = "all";
            catQuery.limit = "0";
            // Every received category is put into the category cache; null is passed as the
            // source.
            PoibaseApp.instance.getServerClient().cacheCategories(catQuery, new PoiServerClient.CategoryResultListener() {
                @Override
                public boolean onCategoryPageInfo(int offset, int limit, int total, String timestamp, Object source) {
                    return true;
                }

                @Override
                public boolean onCategory(Category category, Object srouce) {
                    CacheManager.poiCache.putPoi(category);
                    return true;
                }

            }, null);

        }

        // POIs already received stay in the caches and in the loader even when null is returned.
        if (done == false) {
            return null;
        }

        return loader;
    }


    /**
     * Ein POI in den Loader uebernehmen und auf der Karte aktuell halten
     */
    public void addPoi(Poi poi) {
        if (poi == null)
            return;

        // updateOnMap runs even when the id is already listed.
        poi.updateOnMap();

        synchronized (lock) {
            if (idSet.contains(poi.poiId) == false) {

                if ((poi.getPrimaryCategory() != null) && poi.getPrimaryCategory().isSpeedcams()) {  // Ein Speedcam nach vorne
                    ids.add(0, poi.poiId);
                } else {
                    ids.add(poi.poiId);
                }

                idSet.add(poi.poiId); // damit sie nicht doppelt eingereiht werden.
            }
        }
    }

    /**
     * Passt die MapMarker an den Kartenauschnitt an <br>
     *     Es werden nur maxobjekte erstellt um Bildschirmfüllung zu vermeiden.
     */
    public void refreshMarkers() {
        // Takes the shared permit first and gives it back if the loader's own mutex is busy, so a
        // dropped call holds neither permit.
        if (requestLimiter.tryAcquire() == false) {
            return;
        }
        if (mutex.tryAcquire() == false) {
            requestLimiter.release();
            return;
        }

        try {
            // These early returns still release both permits in the finally block.
            if (PoibaseApp.instance.getPoiUpdater() == null || PoibaseApp.instance.getPoiUpdater().getMapState() == null || PoibaseApp.instance.getPoiUpdater().getMapState().getMap() == null) {
                return;
            }

            boolean showSpeedCams = MapController.speedcamsOnly == 1;

            if (!showSpeedCams) {
                if (PoibaseApp.instance.getPoiUpdater().getMapState() != null) {
                    PoibaseApp.instance.getPoiUpdater().getMapState().isActive(PoibaseApp.instance.getPoiUpdater().getMapState().mapHolder);
                    showSpeedCams = true;
                }
            }

            GeoBoundingBox mapbox = PoibaseApp.instance.getPoiUpdater().getMapState().getMap().getBoundingBox();
            if (mapbox == null)
                return;
            List<MapObject> markersToAdd = new ArrayList<>(maxObjects);
            List<MapObject> markersToRemove = new ArrayList<>(maxObjects);

            synchronized (lock) {
                int objects = 0; //Wird erhöht, sobald InfoBubble.shown true ist
                InfoBubble bubble;
                Poi poi;
                // Walks ids in order, so the speed cams at the front are counted against
                // maxObjects first.
                for (Integer poiId : ids) {
                    poi = CacheManager.routeCache.getPoi(poiId);
                    if (poi != null) {
                        boolean inMapBox = mapbox.contains(poi.getCoordinate());
                        bubble = CacheManager.mapLayerCache.getLayer(poiId.intValue());
                        if (inMapBox) {
                            if (bubble == null) {
                                // POIs inside the view get a layer created on demand.
                                bubble = CacheManager.mapLayerCache.getOrCreateLayer(null, poiId.intValue());
                            }
                            if (null != bubble) {
                                Category cat = poi.getPrimaryCategory();
                                // In speed-cam-only mode, a POI gets no marker and is not counted
                                // if it has no primary category, or if its category is neither a
                                // speed cam nor on the active warner route.
                                if (MapController.speedcamsOnly == 1) {
                                    if (cat == null) {
                                        continue;
                                    }
                                    if (!cat.isSpeedcams()) {
                                        if (!WarnerRouteManager.instance.isOnActiveRoute(cat.poiId)) {
                                            continue;
                                        }
                                    }
                                }
                                if (!bubble.shown) { // sonst existiert er also auch mit Bubble auf der Karte.
                                    // Overlays are added only for a speed cam category that has
                                    // them. The marker, and the bubble marker if one was built,
                                    // are always added.
                                    if (showSpeedCams && (cat != null) && cat.isSpeedcams() && bubble.hasOverlays()) {
                                        for (MapObject overlay : bubble.overlays) {
                                            markersToAdd.add(overlay);
                                        }
                                    }
                                    markersToAdd.add(bubble.marker);
                                    if (bubble.bubbleMarker != null) {
                                        markersToAdd.add(bubble.bubbleMarker);
                                    }
                                    // shown is set when the objects are queued, before they reach
                                    // the map.
                                    bubble.shown = true;
                                }
                            }
                        } else if (bubble != null && bubble.shown) {
                            // Leaving the view removes the marker, its overlays and its bubble
                            // marker, and clears shown so that a later return re-adds them.
                            markersToRemove.add(bubble.marker);
                            if (bubble.hasOverlays()) {
                                for (MapObject overlay : bubble.overlays) {
                                    markersToRemove.add(overlay);
                                }
                            }
                            if (bubble.bubbleMarker != null) {
                                markersToRemove.add(bubble.bubbleMarker);
                            }
                            bubble.shown = false;
                        }
                        if (bubble != null && bubble.shown == true) {
                            objects += 1;
                        }
                    }
                    // Counts every shown POI in view, including ones already on the map. With
                    // maxObjects at 25 the loop stops after the 25th, so later ids are neither
                    // added nor removed in this pass.
                    if (objects >= maxObjects) {
                        break;
                    }

                }
            }

            // Map changes happen outside lock, and removals are applied before additions.
            PoibaseApp.instance.getPoiUpdater().getMapState().removeMapObjects(markersToRemove);
            PoibaseApp.instance.getPoiUpdater().getMapState().addMapObjects(markersToAdd);
        } //try
        finally {
            // Permits are released in the reverse order of acquisition.
            mutex.release();
            requestLimiter.release();
            if (PoibaseApp.instance.getPoiUpdater() != null && PoibaseApp.instance.getPoiUpdater().getMapState() != null
                    && PoibaseApp.instance.getPoiUpdater().getMapState().getMap() != null) {
                // When the map is tilted the threshold is one zoom level higher; below it the
                // tiles of the map are released.
                int minZoomLevel = PoibaseApp.instance.getPoiUpdater().getMapState() .getMap().getTilt() == 0 ? MapController.zoomThreshold : MapController.zoomThreshold + 1;
                // For example, with zoomThreshold at 14, a tilted map at zoom 14 releases its
                // tiles, while a flat map at zoom 14 keeps them.
                if (PoibaseApp.instance.getPoiUpdater().getMapState().getMap().getZoomLevel() < minZoomLevel) {
                    PoibaseApp.instance.getPoiUpdater().releaseTiles(PoibaseApp.instance.getPoiUpdater().getMapState());
                }
            }
        }
    }


    /**
     * Die InfoBubble mit ICON und TEXT wird hinzugefügt
     */
    public void updateMarkers(boolean refreshAll) {
        // With refreshAll false, missing POIs, POIs without a primary category and speed cams are
        // skipped. With refreshAll true, every id is passed on, including ones whose POI is no
        // longer cached.
        synchronized (lock) {
            Poi poi;
            for (int poiId : ids) {
                poi = CacheManager.routeCache.getPoi(poiId);
                if (refreshAll == false) {
                    if (poi == null) {
                        continue;
                    }
                    if (poi.getPrimaryCategory() == null) {
                        continue;
                    }
                    if (poi.getPrimaryCategory().isSpeedcams()) {
                        continue;
                    }
                }
                CacheManager.routeCache.showPoi(PoibaseApp.instance.getPoiUpdater().getMapState(), poi);
            }
        }
    }

    public void setUpdating(boolean b) {
    }

}
