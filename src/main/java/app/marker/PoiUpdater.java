/*
 * Keeps a cache of POI tiles for the map currently shown and keeps them in step with the POI
 * server. loadTile queues a TileLoadTask on a fixed thread pool. The task creates a PoiTileLoader
 * under the shared lock, fetches it and refreshes its markers, while the static PendingTiles set
 * holds the keys still in flight. A five-minute timer calls updatePois, which pages first through
 * deletions and then through POIs changed since lastSync for every cached tile key, then fetches
 * categories not yet cached. Map changes release, prune or clear the tiles, and a connectivity
 * receiver registered in the constructor switches the POI setting when offline data exists.
 */
package app.marker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.MapEngine;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;
import app.destinations.GeoUtils;
import app.gui.cockpit.MapController;
import poi.cache.CacheManager;
import poi.filter.CategoryFilter;
import app.poi.model.OfflinePois;
import app.poi.core.model.Poi;
import app.poi.model.Category;
import app.poi.model.PoiQuery;
import app.poi.model.PoiServerClient;
import app.camping.CampingFilters;
import app.settings.online.OnlineOfflineSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PoiUpdater {

    /**
     * Cached tiles keyed by tile key; every read, write and iteration in this class happens inside
     * synchronized (lock), because loader threads, the refresh timer and map callbacks all touch
     * it.
     */
    public Map<String, PoiTileLoader> tiles = new HashMap<>();

    public CategoryFilter categoryFilter;
    /**
     * Time in milliseconds of the last server sync; while it is 0, updatePois returns without
     * querying, and each page of changed POIs moves it to the server-reported date.
     */
    public long lastSync = 0;
    public Timer refreshTimer;
    public final Object lock = new Object();

    /**
     * Volatile so that a holder swapped in by setMapState is seen by loader and timer threads;
     * callers read it once into a local when they need both holder and state.
     */
    public volatile MapHolder current; //keep map controller
    public int poolSize;
    public ExecutorService executor;

    /**
     * A map counts as loaded only when both the holder and its controller are non-null, so a
     * holder wrapping a null controller is treated like no map.
     */
    public final boolean isMapLoaded(MapHolder map) {
        return map != null && map.state != null;
    }

    public class MapHolder {

        public MapHolder(MapController state) {
            this.state = state;
        }

        public MapController state;
    }

    public MapController getMapState() {
        return current == null ? null : current.state;
    }

    /**
     * The pool size is the smaller of the two arguments, e.g. threadCount 4 and maxThreads 2 give
     * a pool of 2; restartExecutor reuses poolSize for its new pool.
     */
    public PoiUpdater(int threadCount, int maxThreads) {

        poolSize = threadCount;

        if (maxThreads < threadCount) {
            poolSize = maxThreads;
        }
        // Each worker thread is set to normal priority, whatever the priority of the thread that
        // creates it.
        executor = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
        });

        new HashSet<String>();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // receiver is non-null here because field initializers run before the constructor body,
        // even though its declaration appears further down.
        PoibaseApp.instance.registerReceiver(receiver, filter);
    }

    /**
     * As a side effect, the camping filters are loaded once whenever camping or pro is allowed and
     * a place type is chosen.
     */
    public CategoryFilter getCache() {
        if (AppUtils.isCampingOrProAllowed() && CampingFilters.state.listType != CampingFilters.PlaceType.NOTHING) {
            CampingFilters.state.loadFilters(true);
        }
        return categoryFilter;
    }

    /**
     * Drops every cached tile whose bounding box does not overlap the visible map box; it does
     * nothing when there is no map, the map engine holds no resource references, or the map has no
     * bounding box yet.
     */
    public void pruneTiles(MapController controller) {
        if (controller == null || controller.getMap() == null) {
            return;
        }

        int resRefs = MapEngine.getInstance().getResourceReferenceCount();

        if (resRefs == 0) {
            return;
        }

        GeoBoundingBox currentBoundingBox = controller.getMap().getBoundingBox();

        if (currentBoundingBox == null) {
            return;
        }

        // Keys are collected first and removed after the loop, since removing from tiles while
        // iterating its values would throw ConcurrentModificationException.
        ArrayList<String> toRemove = new ArrayList<>(64);

        synchronized (lock) {
            for (PoiTileLoader tile : tiles.values()) {

                String suffix = tile.boundingBox.toString() + "/" + currentBoundingBox.toString();

                boolean noOverlap = !GeoUtils.boxesOverlap(currentBoundingBox, tile.boundingBox);
                if (noOverlap) {
                    String removeMessage = "remove Tile: " + tile.boundingBox.toString();
                    // Markers of the tile are taken off before it is forgotten, under the key held
                    // in its lastQuery.
                    tile.updateMarkers(false);
                    toRemove.add(tile.lastQuery);
                }
            }

            for (String key : toRemove) {
                tiles.remove(key);
            }
        }
    }

    /**
     * Tiles of the previous controller are released only when a different controller object is
     * set; setting the same one again just wraps it in a new holder.
     */
    public void setMapState(MapController mapState) {
        if (isMapLoaded(current)) {
            //release old tiles if map object changes
            if (current.state != mapState) {
                releaseTiles(current.state);
            }
        }
        this.current = new MapHolder(mapState);

    }

    /**
     * Static, so the pending keys are shared by all PoiUpdater instances; the TreeMap serves as a
     * set and every access goes through the synchronized static methods.
     */
    public static class PendingTiles {

        public static TreeMap<String, Boolean> pending = new TreeMap<>();

        public static synchronized void add(String tileKey) {
            pending.put(tileKey, true);
        }

        public static synchronized boolean contains(String tileKey) {
            return pending.containsKey(tileKey);
        }

        public static synchronized void remove(String tileKey) {
            pending.remove(tileKey);
        }

        public static synchronized void clear() {
            pending.clear();
        }
    }

    /**
     * Duplicate keys that are already pending are skipped. Tasks rejected by a shut-down executor
     * are dropped silently, and their key, marked pending by the constructor, is released again.
     */
    public void loadTile(String tileKey, final int zoom) {
        if (PendingTiles.contains(tileKey)) {
            return;
        }
        try {
            executor.execute(new TileLoadTask(tileKey, zoom));
        } catch (RejectedExecutionException ex) {
            //ignore rejected tasks
            PendingTiles.remove(tileKey);
        }
    }

    /**
     * Stops updates on every cached tile, then flushes the map layers of the given controller, or
     * of the current one when none is given; the tiles stay in the cache.
     */
    public void releaseTiles(MapController selectedMap) {
        synchronized (lock) {
            for (PoiTileLoader tile : tiles.values()) {
                tile.setUpdating(false);
            }
        }
        MapController oldState = selectedMap;
        if (oldState == null) {
            oldState = isMapLoaded(current) ? current.state : null;
        }
        if (oldState != null) {
            CacheManager.mapLayerCache.flushLayers(oldState);
        }
    }

    /**
     * The POI is mapped to its quad key at MapController.tileZoom and added only if that tile is
     * cached; otherwise it is dropped.
     */
    public void applyPoiResponse(Poi poi) {
        String quadKey = GeoUtils.latLngToQuadKey(poi.latitude, poi.longitude, MapController.tileZoom);
        PoiTileLoader tile = getTile(quadKey);
        if (tile != null) {
            tile.addPoi(poi);
        }
    }

    /**
     * Waits up to 1500 ms for running tasks, then interrupts what is left and installs a fresh
     * pool of the same size; any exception is swallowed, leaving the old executor in place.
     */
    public void restartExecutor() {
        try {
            executor.shutdown();
            executor.awaitTermination(1500, TimeUnit.MILLISECONDS);
            if (!executor.isTerminated()) {
                executor.shutdownNow();
            }
            executor = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setPriority(Thread.NORM_PRIORITY);
                    return t;
                }
            });
        } catch (Exception ex) {
            //swallow exception
            AppUtils.noOp();
        }
    }

    /**
     * Unlike releaseTiles, this also empties the layer cache and the tile map, so later loadTile
     * calls fetch every tile again.
     */
    public void resetTiles(MapController newMap) {
        releaseTiles(newMap == null ? (isMapLoaded(current) ? current.state : null) : newMap);
        CacheManager.mapLayerCache.clear();
        synchronized (lock) {
            tiles.clear();
        }
    }

    public PoiTileLoader getTile(String key) {
        synchronized (lock) {
            return tiles.get(key);
        }
    }

    /**
     * Flushes the layers of the incoming controller, stops and drops all cached tiles, and clears
     * the route controller, layer and icon caches.
     */
    public void switchMap(MapController newMap) {
        CacheManager.mapLayerCache.flushLayers(newMap);

        synchronized (lock) {
            for (PoiTileLoader tile : tiles.values()) {
                tile.setUpdating(false);
            }

            tiles.clear();
        }
        CacheManager.routeCache.setMapController(null);

        CacheManager.mapLayerCache.clear();
        CacheManager.iconCache.clear();
    }

    public void startRefreshTimer() {

        // The first run is after 5 minutes (300000 ms) and it repeats every 5 minutes on the
        // Timer's own thread, which is lowered to minimum priority before each full sync.
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                updatePois(-1);
            }
        }, 5 * 60000, 5 * 60000);
    }

    /**
     * With poiId -1 it syncs all cached tiles since lastSync, including deletions; with any other
     * id it asks only for that POI and skips the deletion pass.
     */
    public void updatePois(int poiId) {

        String logLine = "updatePOIs (1).. " + PoibaseApp.instance.getPoiUpdater().lastSync;

        // Nothing is queried while the POI setting reports enabled, the mode the connectivity
        // receiver sets when it goes offline.
        if (OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled()) {
            return;
        }

        if (PoibaseApp.instance.getPoiUpdater().lastSync == 0) {

            return;
        }
        logLine = "updatePOIs.. " + PoibaseApp.instance.getPoiUpdater().lastSync;

        PoiQuery query = new PoiQuery();
        // Category ids of received POIs that the cache lacks are collected here and fetched in one
        // request after both passes.
        final Set<Integer> catIds = new HashSet<>(); //set for avoiding dupes
        // Gets an entry once a page reports it reached the total count, which ends the paging
        // loop.
        final List<Boolean> pageDone = new ArrayList<>();

        String since = AppUtils.formatIsoDate(PoibaseApp.instance.getPoiUpdater().lastSync);

        logLine = "set since to: " + since;

        if (poiId != -1) {
            query.poiId = Integer.toString(poiId);
        } else {
            query.since = since;
            // A full sync sends NaN coordinates for the box, so the tile ids set below define the
            // area instead.
            query.setBbox(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
        }

        query.attributes = "latest_up_vote,settings,contact/currently_opened";

        String tileIds = "";
        //synchronize because we are iterating in key set
        synchronized (lock) {
            // Keys are joined with commas, e.g. keys a and b give "a,b," and the trailing comma is
            // trimmed to "a,b"; with no cached tiles the method returns without any request.
            for (String tile : tiles.keySet()) {
                tileIds += tile + ",";
            }
        }

        if (tileIds.length() > 0) {
            tileIds = tileIds.substring(0, tileIds.length() - 1);
        } else {
            return;
        }

        if (poiId == -1) {
            query.setTileId(tileIds);
        }

        // Page size is 2500 below API level 21 and 5000 from it on.
        int limit = (Build.VERSION.SDK_INT < 21) ? 2500 : 5000;

        int index = 0;

        pageDone.clear();

        //find deleted ids and mark them for deletion
        if (poiId == -1) {
            try {
                boolean resultFilled;
                do {
                    query.limit = Integer.toString(limit);
                    // Offsets grow by one page each round, e.g. 0, 5000, 10000 for a limit of
                    // 5000.
                    query.offset = Integer.toString(limit * (index++));

                    resultFilled = PoibaseApp.instance.getServerClient().queryDeletedPois(query, new PoiServerClient.PoiResultListener() {
                        @Override
                        public boolean onPoi(Poi poi, Object context) {

                            // Each deleted POI id is stored in the route cache against the current
                            // controller, or against null when no map is set.
                            CacheManager.routeCache.store(current!=null?current.state:null, poi.poiId);

                            return true;
                        }

                        @Override
                        public boolean onPageInfo(int totalCount, int pageSize, int offset, String sinceString,  Object context) {
                            String suffix = "load: " + pageSize + "/" + offset + "/" + totalCount;
                            // A page whose size plus offset reaches the total is the last, e.g.
                            // pageSize 5000 at offset 5000 with 7200 in total gives 10000 >= 7200.
                            if (pageSize + offset >= totalCount) {
                                pageDone.add(true);
                            }

                            return true;
                        }
                    }, null);

                } while (resultFilled && pageDone.size() == 0);
            } catch (Exception ex) {
                // lastSync is left as it is, so the next refresh asks for these deletions again
                return;
            }
        }

        // Receives the sinceDate of the first page only, since it is appended only while still
        // empty.
        final StringBuilder allRequestedTileKeys = new StringBuilder("");

        // Paging starts again from offset 0 for the changed-POI pass.
        index = 0;

        pageDone.clear();

        //query pois changed/added since sync and update our cached tiles
        try {
            boolean resultFilled;
            do {

                final AtomicInteger currentCount = new AtomicInteger(0);

                query.limit = Integer.toString(limit);
                query.offset = Integer.toString(limit * (index++));

                resultFilled = PoibaseApp.instance.getServerClient().queryPoisFromServer(query, new PoiServerClient.PoiResultListener() {
                    @Override
                    public boolean onPoi(Poi poi, Object context) {

                        // Deleted POIs are skipped here because the first pass already handled
                        // deletions.
                        if (!poi.deleted) {
                            final String tileKey = GeoUtils.latLngToQuadKey(poi.latitude, poi.longitude, MapController.tileZoom);

                            PoiTileLoader tile = getTile(tileKey);
                            if (tile != null) {
                                tile.addPoi(poi);
                                for (int catIndex = 0; catIndex < poi.categoryIds.size(); catIndex++) {
                                    int categoryId = poi.categoryIds.get(catIndex);
                                    // Only categories missing from the POI cache are queued for
                                    // fetching; the set keeps each id once.
                                    if (CacheManager.poiCache.getPoi(categoryId) == null) {
                                        catIds.add(categoryId);
                                    }
                                }
                            } else {
                                // A POI whose tile is not cached is updated on the map directly
                                // instead.
                                poi.updateOnMap();
                            }
                        }

                        return true;
                    }

                    @Override
                    public boolean onPageInfo(int totalCount, int pageSize, int offset, String sinceDate, Object context) {
                        String suffix = "load: " + pageSize + "/" + offset + "/" + totalCount;
                        if (allRequestedTileKeys.length() == 0) {
                            allRequestedTileKeys.append(sinceDate);
                        }
                        if (pageSize + offset >= totalCount) {
                            pageDone.add(true);
                        }
                        // lastSync moves to the server's sinceDate on every page; if that date
                        // cannot be parsed, the current time is used.
                        PoibaseApp.instance.getPoiUpdater().lastSync = AppUtils.getTimeOrDefault(AppUtils.parseIsoDate(sinceDate), System.currentTimeMillis());
                        return true;
                    }
                }, null);

            } while (resultFilled && pageDone.size() == 0);
        } catch (Exception ex) {
            //swallow exception;
        }

        if (catIds.size() > 0) {
            PoiQuery poiQuery2 = new PoiQuery();
            List<Integer> catIdList = new ArrayList<>();
            catIdList.addAll(catIds);

            // The collected ids are compressed into number ranges; if the result is empty, no
            // category filter is set on the query.
            final String listStr = AppUtils.formatNumberRanges(catIdList);

            if (!listStr.isEmpty()) {
                poiQuery2.catId = listStr;
            }

            poiQuery2.attributes = "all";
            // Limit 0 is sent with every attribute requested for the listed categories, and each
            // category received is put into the POI cache.
            poiQuery2.limit = "0";

            PoibaseApp.instance.getServerClient().cacheCategories(poiQuery2, new PoiServerClient.CategoryResultListener() {
                @Override
                public boolean onCategory(Category poi, Object context) {
                    CacheManager.poiCache.putPoi(poi);
                    return true;
                }

                @Override
                public boolean onCategoryPageInfo(int totalCount, int pageSize, int offset, String nextURL, Object context) {
                    return true;
                }
            }, null);
        }
    }

    //listens to device connectivity changes and sets poi mode accordingly
    public class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * Null means the receiver has not switched to offline mode; true means it did so after the
         * connection dropped, which blocks repeat switching on later offline broadcasts.
         */
        public Boolean connected = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager
                    cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A network still connecting already counts as connected.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();

            if (isConnected) {//set poi loading appropriately
                // Only undoes a switch this receiver made itself (connected is non-null) and only
                // when full offline data exists for the user.
                if (OfflinePois.hasData(OfflinePois.DownloadMode.ALL_FOR_USER) && connected != null) {

                    // The setting is turned off only if it is still on, yet the flag is reset and
                    // the change applied either way.
                    if (OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled()) {
                        OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.setPoisEnabled(false, false);
                        if (PoibaseApp.instance.getPoiUpdater() != null) {
                            MapController.applyOnlineState(PoibaseApp.instance.getPoiUpdater().getMapState(), false, null, false);
                        }
                    }
                    connected = null;

                    applyConnectionChange(PoiUpdater.this, false);
                }
            } else {
                // Switches only once per outage, when offline data exists and the setting is still
                // off.
                if (OfflinePois.hasData(OfflinePois.DownloadMode.ALL_FOR_USER) && !OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled() && connected == null) {//just went offline?

                    // On a device where isVersionCodeEight is true the setting stays unchanged,
                    // but the map still gets the offline state and the flag is set.
                    if (!AppUtils.isVersionCodeEight()) {
                        OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.setPoisEnabled(true, false);//go offline: do not load any additional pois
                    }
                    if (PoibaseApp.instance.getPoiUpdater() != null) {
                        MapController.applyOnlineState(PoibaseApp.instance.getPoiUpdater().getMapState(), true, null, false);
                    }
                    connected = true;

                    applyConnectionChange(PoiUpdater.this, true);
                }
            }
        }
    }

    public ConnectivityReceiver receiver = new ConnectivityReceiver();

    /**
     * Refreshes the offline toggle only when a map is loaded and its controller has an activity
     * attached.
     */
    public static void applyConnectionChange(final PoiUpdater inst, final boolean connected) {
        if (inst.isMapLoaded(inst.current) && (inst.current.state.getActivity() != null)) {
            inst.current.state.refreshOfflineToggle();
        }

    }


    //Class for initiating tile/poi downloads from server

    public class TileLoadTask implements Runnable {
        public int zoom;
        public String tileKey;

        /**
         * The key is marked pending as soon as the task is built, before the executor runs it, so
         * a second loadTile for the same key is skipped at once.
         */
        public TileLoadTask(String tileKey, int zoom) {
            PendingTiles.add(tileKey);
            this.zoom = zoom;
            this.tileKey = tileKey;
        }

        @Override
        public void run() {
            // addedToTiles means this task put a new loader into the cache; loaded means the fetch
            // for it succeeded.
            PoiTileLoader tile = null;
            boolean addedToTiles = false, loaded = false;

            try {
                if (!PoiServerClient.instance.isConnected() && !OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled()) {//wait until we are connected
                    PoiServerClient.instance.reconnect();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The key is released first, or loadTile would skip the retry as pending.
                    // Removing it again in finally drops the pending mark for the retry too.
                    PendingTiles.remove(tileKey);
                    loadTile(tileKey, zoom);//retry
                    return;
                }

                // A null key is checked only after the connection check, so a null key can still
                // pass through the retry path.
                if (tileKey == null) {
                    return;
                }

                // Get-or-create runs under the lock so that only one task adds a loader for a key;
                // a task that finds one already present only refreshes its markers.
                synchronized (lock) {
                    tile = tiles.get(tileKey);
                    if (tile == null) {
                        tile = new PoiTileLoader();
                        tiles.put(tileKey, tile);
                        addedToTiles = true;
                    }
                }

                if (addedToTiles) {
                    // A null result means the fetch failed, and the placeholder loader is taken
                    // out of the cache.
                    tile = PoiTileLoader.fetchFromServer(tile, this.zoom, tileKey);
                    if (tile == null) {
                        synchronized (lock) {
                            tiles.remove(tileKey);
                            addedToTiles = false;
                        }
                    } else {
                        loaded = true;
                    }
                }

                // The markers are refreshed for a fresh loader and for one already cached.
                if (tile != null) {
                    tile.refreshMarkers();
                }

            } finally {

                // This also covers an exception thrown by fetchFromServer, which leaves
                // addedToTiles true and loaded false.
                if (addedToTiles && !loaded) {//remove from cache if loading failed
                    synchronized (lock) {
                        tiles.remove(tileKey);
                    }
                }

                // The pending mark is always cleared, so a failed or finished key can be requested
                // again.
                PendingTiles.remove(tileKey);

            }
        }
    }
}
