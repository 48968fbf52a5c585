/*
 * Runs one speed camera update pass on its own thread. When the warning area around the current
 * location leaves the loaded area, or when the online POI setting is off and a 15-minute timer has
 * run out, it pages speed cameras from the server into the static speedcamCache and the route
 * cache and loads any missing categories. It then derives warnings from the cache and passes the
 * nearest alert and the active list to the callback, listener, service and wear notifier. The
 * static semaphore lets only one pass run at a time. The static helpers update or report single
 * cameras in the same shared caches. Before start, location, tracker and PoiwarnerService.bounds
 * must be set, because the first bounds check dereferences them.
 */
package app.settings;

import android.location.Location;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.here.android.mpa.common.RoadElement;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.services.PoiwarnerService;

import app.client.core.destinations.ClientInfo;
import app.destinations.AccessRules;
import app.destinations.AppUtils;
import app.destinations.FlagResultFilter;
import app.destinations.GeoUtils;
import app.destinations.RouteLayer;
import app.destinations.RouteManager;
import app.destinations.SpeedCamNotifier;
import app.destinations.EntryIndex;
import app.destinations.WarnerRouteManager;

import app.gui.cockpit.MapController;

import app.poi.core.model.Poi;
import app.poi.model.Category;
import app.poi.model.PoiItem;
import app.poi.model.PoiQuery;
import app.poi.model.PoiServerClient;
import app.poi.model.UserData;

import app.settings.online.OnlineOfflineSettings.OnlineOfflineSettingsHolder;

import poi.cache.CacheManager;

import app.util.DebugLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lädt die aktuellen Blitzer und organisiert Warnungen
 */
public class SpeedcamUpdater extends Thread {

    /**
     * lastTimestamp is the server time of the last paged query and becomes the "since" value of
     * incremental queries. lastCheckTime is the elapsedRealtime of the last check, and 0 means it
     * was never set.
     */
    public static class LastUpdate {
        public static long lastTimestamp = 0;
        public static long lastCheckTime = 0;
    }

    /**
     * Shared by every updater instance and the static helpers; entries are looked up by longitude
     * through indexOf.
     */
    public static EntryIndex speedcamCache = new EntryIndex();

    public WarningManager tracker;

    public Location location = null;   // Aktuelle Position
    public PoiwarnerService service;
    public PoiwarnerService.AlertListener callback;
    public PoiwarnerService.WarningListener listener;
    public RoadElement roadElement;
    public RouteManager.RoutePoint roadInfo;
    /**
     * The 20 km box built on the last outside-bounds pass; an incremental pass reuses it as its
     * query area.
     */
    public static LatLngBounds bounds;
    public static SpeedCamNotifier notifier = new SpeedCamNotifier();
    /**
     * A single permit, so a second pass started while one is running returns at once instead of
     * waiting.
     */
    public static java.util.concurrent.Semaphore runLock = new java.util.concurrent.Semaphore(1);

    /**
     * Refreshes the cached camera found for this longitude, or inserts a new Poi that carries only
     * the longitude. A failed item lookup falls back to the new Poi. Only an existing entry whose
     * primaryIndex differs from its own poiId, such as a duplicate made by reportSpeedcam, is
     * shown again in the route cache without a map controller.
     */
    public static void updateCache(final double longitude) {
        int index = speedcamCache.indexOf(longitude);
        Poi speedcamInfo;
        if (index >= 0) {
            try {
                speedcamInfo = speedcamCache.items.get(index).point;
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                speedcamInfo = null;
            }
        } else {
            speedcamInfo = null;
        }

        if (speedcamInfo == null) {
            speedcamInfo = new Poi();
            speedcamInfo.longitude = longitude;
        }

        speedcamCache.update(speedcamInfo);
        if (index >= 0 && speedcamInfo.primaryIndex != speedcamInfo.poiId) {
            CacheManager.routeCache.showPoi(null, speedcamInfo);
        }
    }

    public void setService(PoiwarnerService service) {
        this.service = service;
    }

    /**
     * Prüft, ob der Warnbereich um die aktuelle Position über den geladenen Bereich hinausreicht
     */
    public final boolean isLocationOutsideBounds() {
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        // The speed is clamped to at least 30 km/h, so a standing vehicle still checks a minimum
        // warning distance rather than a zero-size box.
        double range = GeoUtils.distanceAtSpeed(Math.max((int) GeoUtils.msToKmh(location.getSpeed()), 30), AppSettings.firstWarningSpeed);
        LatLngBounds.Builder bld = new LatLngBounds.Builder();
        bld.include(GeoUtils.destinationPoint(position, range, 0))
                .include(GeoUtils.destinationPoint(position, range, 90))
                .include(GeoUtils.destinationPoint(position, range, 180))
                .include(GeoUtils.destinationPoint(position, range, 270));

        LatLngBounds nextBounds = bld.build();
        // Only the north-east and south-west corners are tested; if either lies outside the loaded
        // bounds, a reload is due.
        return !PoiwarnerService.bounds.contains(nextBounds.northeast) || !PoiwarnerService.bounds.contains(nextBounds.southwest);
    }

    @Override
    public void run() {
        // The page size of the main query loop: 2500 below API 21, otherwise 5000.
        int limit = Build.VERSION.SDK_INT < 21 ? 2500 : 5000;
        // The early return happens before the try block, so the finally never releases a permit
        // this pass did not take.
        if (!runLock.tryAcquire()) {
            return;
        }
        try {
            PoiAlert poiAlert = null;
            boolean isLastFullUpdateTimeExpired = false;
            boolean isOutsideBounds = isLocationOutsideBounds();

            // The timer only runs when the location is still inside the loaded area and the online
            // POI setting is off. If search is not allowed, an unset timer starts now, so the
            // first expiry comes 15 minutes later. If search is allowed and lastCheckTime is still
            // 0, the difference equals the uptime, which expires at once once the device has been
            // up longer than 15 minutes.
            if (!isOutsideBounds && !OnlineOfflineSettingsHolder.instance.isPoisEnabled()) {
                if (!AccessRules.isSearchAllowed() && LastUpdate.lastCheckTime == 0L) {
                    LastUpdate.lastCheckTime = SystemClock.elapsedRealtime();
                }
                isLastFullUpdateTimeExpired = SystemClock.elapsedRealtime() - LastUpdate.lastCheckTime > 15 * 60000; // 15min
            }

            if (isOutsideBounds || isLastFullUpdateTimeExpired) {
                if (isOutsideBounds) {
                    // Positionsbereich ermitteln, 20km in jede Richtung um die aktuelle Position
                    LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
                    LatLngBounds.Builder bld = new LatLngBounds.Builder();
                    bld.include(GeoUtils.destinationPoint(position, 20000d, 0))
                            .include(GeoUtils.destinationPoint(position, 20000d, 90))
                            .include(GeoUtils.destinationPoint(position, 20000d, 180))
                            .include(GeoUtils.destinationPoint(position, 20000d, 270));
                    // Destination points 20000 m north, east, south and west give a box of about
                    // 40 km on each side.
                    bounds = bld.build();
                }

                if (!OnlineOfflineSettingsHolder.instance.isPoisEnabled()) {
                    PoiServerClient cache = PoiServerClient.instance;
                    // Connection data is only filled in when the client is neither connected nor
                    // configured. A missing login gives an empty name and password.
                    if (!cache.isConnected() && cache.connectParams == null) {
                        // Verbindungsdaten bei Bedarf setzen
                        UserData userData = AppSettings.loadLogin();
                        String name = userData != null ? userData.email : "";
                        String password = userData != null ? userData.password : "";
                        cache.connectParams = new PoiItem(ClientInfo.getClientId(), ClientInfo.getClientVersion(), "YOUR_APP_KEY_IV_", null, false, name, password);
                    }
                }

                // Speedcams abfragen
                PoiQuery request = new PoiQuery();
                // The argument order is west longitude, east longitude, south latitude, north
                // latitude, taken from the box corners.
                request.setBbox(bounds.southwest.longitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.northeast.latitude);
                request.poiType = "speedcams";
                request.limit = "5000";
                request.attributes = "latest_up_vote,settings";

                // A reload sorts by distance from the current position. An incremental pass
                // instead asks only for changes since lastTimestamp, with 31536000 as the lowest
                // value used.
                if (isOutsideBounds) {
                    // Nach Entfernung zur aktuellen Position sortieren
                    double longitude = location.getLongitude();
                    double latitude = location.getLatitude();
                    request.sortLon_ = longitude;
                    request.sortLat_ = latitude;
                } else if (isLastFullUpdateTimeExpired) {
                    // Seit dem letzten Update suchen
                    request.since = AppUtils.formatIsoDate(Math.max(LastUpdate.lastTimestamp, 31536000L));   // updates seit letzter Meldung
                }

                // Deleted cameras are paged in blocks of 5000 until a page reports offset + count
                // >= total, or until a query fails or throws. For example, with a total of 12000
                // the offsets are 0, 5000 and 10000, and the third page completes. Each result
                // goes through applyResult into speedcamCache and the route cache. The
                // AtomicBoolean lets the anonymous listener report completion to this loop.
                if (isLastFullUpdateTimeExpired) {
                    final AtomicBoolean isComplete = new AtomicBoolean(false);
                    boolean isSuccess = true;
                    int n = 0;
                    do {
                        request.limit = Integer.toString(5000);
                        request.offset = Integer.toString(5000 * n);
                        try {
                            isSuccess = PoibaseApp.instance.getServerClient().queryDeletedPois(request, new PoiServerClient.PoiResultListener() {
                                @Override
                                public boolean onPoi(Poi obj, Object context) {
                                    applyResult(SpeedcamUpdater.this, obj);
                                    return true;
                                }

                                @Override
                                public boolean onPageInfo(int total, int offset, int count, String timestamp, Object context) {
                                    String message = "load (update): " + (offset) + "/" + (count) + "/" + total;
                                    if (offset + count >= total) {
                                        isComplete.set(true);
                                    }
                                    return true;
                                }
                            }, null);
                        } catch (Exception e) {
                            isSuccess = false;
                        }
                        n++;
                    } while (isSuccess && !isComplete.get());
                }

                // missingIds gathers first-category ids that are not yet cached. The flags list
                // ends the loop once it is non-empty, because the listener cannot assign a local
                // boolean.
                Set<Integer> missingIds = new HashSet<Integer>();
                ArrayList<Boolean> flags = new ArrayList<>(1);
                boolean isSuccess = false;
                int n = 0;
                do {
                    request.limit = Integer.toString(limit);
                    request.offset = Integer.toString(limit * n);
                    // An incremental pass refreshes existing entries and shows each camera on the
                    // map. A reload only inserts cameras and adds them to the route cache.
                    final boolean doUpdateCache = isLastFullUpdateTimeExpired;
                    isSuccess = PoibaseApp.instance.getServerClient().queryPois(request, new PoiServerClient.PoiResultListener() {
                                @Override
                                public boolean onPoi(Poi obj, Object context) {
                                    // Deleted or invalid results are skipped entirely, so they add
                                    // neither cache entries nor category ids.
                                    if (!obj.deleted && obj.isValid()) {
                                        if (doUpdateCache) {
                                            applyResult(SpeedcamUpdater.this, obj);
                                        }

                                        speedcamCache.insertItem(obj);
                                        if (doUpdateCache) {
                                            obj.showOnMap();
                                        } else {
                                            CacheManager.routeCache.addPoi(obj);
                                        }

                                        // Only the first category id is used for icon and category
                                        // loading.
                                        if (obj.categoryIds.size() > 0) {
                                            int categoryId = obj.categoryIds.get(0);
                                            Category category = CacheManager.poiCache.getPoi(categoryId);
                                            if (category == null) {
                                                // Kategorieinfo nachladen
                                                missingIds.add(categoryId);
                                            } else if (!category.hasIconFile()) {
                                                category.downloadIcon();
                                            }
                                        }
                                    }
                                    return true;
                                }

                                @Override
                                public boolean onPageInfo(int total, int offset, int count, String timestamp, Object context) {
                                    // When the page at offset 0 reports during a reload, every
                                    // route layer's points are unregistered and speedcamCache is
                                    // emptied.
                                    if (offset == 0) {
                                        if (isOutsideBounds) {
                                            // Alle Routenpunkte entfernen und den Blitzer-Cache leeren
                                            for (RouteLayer layerQueries : WarnerRouteManager.instance.warnerRoutes) {
                                                layerQueries.unregisterPoints();
                                            }
                                            speedcamCache.clear();
                                        }
                                        // A page timestamp restarts the 15-minute timer and stores
                                        // the parsed server time as the next "since" value, with
                                        // lastCheckTime passed as the default.
                                        if (timestamp != null) {
                                            LastUpdate.lastCheckTime = SystemClock.elapsedRealtime();
                                            LastUpdate.lastTimestamp = AppUtils.getTimeOrDefault(AppUtils.parseIsoDate(timestamp), LastUpdate.lastCheckTime);
                                            DebugLog.newMessage("set ts: ").append(LastUpdate.lastTimestamp).append(" / ").append(timestamp).toString();
                                        }
                                    }
                                    // Only the last page can satisfy this test, so exactly one
                                    // flag ends the loop.
                                    if (offset + count >= total) {
                                        flags.add(true);
                                    }
                                    return true;
                                }
                            }, null
                    );
                    n++;
                } while (isSuccess && flags.size() == 0);

                // Categories are only requested when ids are missing and the client is connected.
                // The ids are sent as formatted number ranges, and an empty range string leaves
                // catId unset.
                if (missingIds.size() > 0 && PoiServerClient.instance.isConnected()) {
                    PoiQuery categoryRequest = new PoiQuery();
                    List<Integer> idList = new ArrayList<>();
                    idList.addAll(missingIds);
                    String idRange = AppUtils.formatNumberRanges(idList);
                    if (!idRange.isEmpty()) {
                        categoryRequest.catId = idRange;
                    }
                    categoryRequest.attributes = "all";
                    categoryRequest.limit = "0";
                    PoibaseApp.instance.getServerClient().cacheCategories(categoryRequest, new PoiServerClient.CategoryResultListener() {
                        @Override
                        public boolean onCategory(Category obj, Object context) {
                            // Each received category is cached, and its icon is downloaded when no
                            // icon file exists.
                            CacheManager.poiCache.putPoi(obj);
                            if (!obj.hasIconFile()) {
                                obj.downloadIcon();
                            }
                            return true;
                        }

                        @Override
                        public boolean onCategoryPageInfo(int total, int offset, int count, String timestamp, Object context) {
                            return true;
                        }
                    }, null);
                }

                // This work runs on a separate thread so the pass can go on. A layer with
                // timestamp 0, or one last updated on a different day of the year, counts as
                // complete and stops the loop. A same-day layer is queried for changes since its
                // own timestamp, with hasRoute marking it busy during the query. A layer that is
                // already busy is skipped and stays incomplete. Routes are refreshed only when the
                // loop stopped on a complete layer.
                if (isLastFullUpdateTimeExpired) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean isComplete = false;
                            for (RouteLayer layer : WarnerRouteManager.instance.warnerRoutes) {
                                if (layer.timestamp != 0) {
                                    Calendar last = Calendar.getInstance();
                                    Calendar now = Calendar.getInstance();
                                    last.setTimeInMillis(layer.timestamp);
                                    if (last.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                                        AtomicBoolean isQueryComplete = new AtomicBoolean(false);
                                        if (!layer.hasRoute) {
                                            layer.hasRoute = true;
                                            try {
                                                PoiQuery query = layer.buildRequest();
                                                String message = "lastUpdate: " + AppUtils.formatIsoDate(layer.timestamp);
                                                query.since = AppUtils.formatIsoDate(Math.max(layer.timestamp, 31536000L));
                                                PoibaseApp.instance.getServerClient().queryPoisFromServer(query, new FlagResultFilter(layer, isQueryComplete), null);
                                            } finally {
                                                layer.hasRoute = false;
                                            }
                                        }
                                        isComplete = isQueryComplete.get();
                                    } else {
                                        isComplete = true;        // Nicht am selben Tag aktualisiert --> fertig
                                    }
                                } else {
                                    isComplete = true;            // Nicht initialisiert --> kein Bedarf zu aktualisieren
                                }

                                if (isComplete) {
                                    break;
                                }
                            }

                            if (isComplete) {
                                // Sobald ein Layer fertig oder nicht initialisiert ist, aktualisieren
                                WarnerRouteManager.instance.refreshRoutes();
                            }
                        }
                    }).start();
                } else if (isOutsideBounds) {
                    // After a reload, each route layer recomputes its routes on this thread.
                    for (RouteLayer layerQueries : WarnerRouteManager.instance.warnerRoutes) {
                        layerQueries.updateRoutes();
                    }
                }

                // Bounds are only adopted when the last paged query succeeded. A failed reload
                // keeps the old bounds, so the next pass sees the location outside them again and
                // retries.
                if (isSuccess) {
                    PoiwarnerService.bounds = bounds;
                }
            }

            // Unlike the bounds check, this range uses the real speed without the 30 km/h floor,
            // so at standstill the search radius comes from speed 0.
            if (location != null) {
                // Poiliste und Warnungen zur aktuellen Position neu ermitteln
                double range = GeoUtils.distanceAtSpeed((int) GeoUtils.msToKmh(location.getSpeed()), AppSettings.firstWarningSpeed);
                tracker.collectNearbyPois(speedcamCache, location, (int) range);
                tracker.checkWarnings(location, roadElement, roadInfo);
            }

            // The alert with the smallest nearestDistance wins; on a tie, the earlier entry is
            // kept.
            for (int i = 0; i < tracker.pendingWarnings.size(); i++) {
                PoiAlert alert = tracker.pendingWarnings.valueAt(i);
                if (poiAlert == null || alert.nearestDistance < poiAlert.nearestDistance) {
                    poiAlert = alert;
                }
            }

            if (callback != null && poiAlert != null) {
                callback.onPoiAlert(poiAlert);
            }

            List<PoiAlert> poiAlerts = null;
            // The active list is only fetched when the listener or the running service with the
            // screen on will consume it.
            if (listener != null || (PoibaseApp.serviceRunning && service != null && AppUtils.isScreenOn())) {
                poiAlerts = tracker.getActiveWarnings();
            }

            if (listener != null) {
                listener.onPoiList(poiAlerts);
            }

            if (PoibaseApp.serviceRunning && service != null && AppUtils.isScreenOn()) {
                Message msg = Message.obtain();
                msg.obj = poiAlerts;
                service.onAlertMessage(msg);
            }

            // With votes enabled, the first active warning replaces the nearest pending alert.
            // Without active warnings, a pending alert is kept only if it is reached within 6
            // seconds: for example, 100 m at 20 m/s gives 100 / 20.1 ≈ 4.98 s and is kept with
            // speed shown as 0, while 200 m gives about 10 s and is dropped. The 0.1 m/s avoids
            // dividing by zero at standstill.
            if (location != null && AppSettings.speedcamWearNotification.isEnabled()) {
                // Blitzer, die mehr als 6 Sekunden entfernt sind, werden nicht angezeigt
                List<PoiAlert> poiAlertList = tracker.getActiveWarnings();
                if (AppSettings.speedcamVotes.isEnabled()) {
                    poiAlert = poiAlertList.size() > 0 ? poiAlertList.get(0) : null;
                }

                int speed = (int) GeoUtils.msToKmh(location.getSpeed());
                if (poiAlertList.size() == 0 && poiAlert != null) {
                    if ((poiAlert.nearestDistance / (location.getSpeed() + 0.1d)) > 6) {
                        poiAlert = null;
                    } else {
                        speed = 0;
                    }
                }

                if (poiAlert != null) {
                    // The label is the category's speed limit followed by its unit, and is null
                    // when no category or no positive limit exists.
                    Category category = CacheManager.poiCache.getPoi(poiAlert.poiRecordId);
                    int speedLimit = category != null ? category.getSpeedLimit() : 0;
                    String speedUnit = speedLimit > 0 ? String.valueOf(speedLimit) + CacheManager.poiCache.getPoi(poiAlert.poiRecordId).speedUnit : null;
                    notifier.update(poiAlert, speed, speedUnit);
                } else {
                    notifier.update(null, speed, null);
                }
            }
        } finally {
            runLock.release();
        }
    }

    /**
     * Blitzerinfo verarbeiten
     *
     * @param info Blitzer
     */
    public static void applyResult(SpeedcamUpdater warner, Poi info) {
        // A static entry point that lets the anonymous query listeners store a result on the given
        // updater.
        warner.storeResult(info);
    }

    public final void storeResult(Poi info) {
        // Refreshes the shared cache, then shows the camera using the map state of the POI
        // updater, or a null controller when there is none.
        speedcamCache.update(info);
        MapController controller = PoibaseApp.instance.getPoiUpdater() != null ? PoibaseApp.instance.getPoiUpdater().getMapState() : null;
        CacheManager.routeCache.showPoi(controller, info);
    }

    /**
     * Übernimmt einen gemeldeten Blitzerstandort in die lokalen Caches
     */
    public static void reportSpeedcam(final double lon, final double lat, Poi poiInfo, ArrayList<Integer> categories) {
        // Coordinates are compared for exact equality. A camera reported at its own position
        // becomes its own primary entry and is only cached locally. Otherwise a duplicate is
        // created at the reported position and linked to the original through primaryIndex; its
        // categoryIds refers to the same list object as the original's.
        if (poiInfo.longitude == lon && poiInfo.latitude == lat) {
            poiInfo.primaryIndex = poiInfo.poiId;
            CacheManager.routeCache.showPoi(null, poiInfo);
            CacheManager.routeCache.addPoi(poiInfo);
            speedcamCache.insertItem(poiInfo); // Nur zwischenspeichern
        } else {
            // Duplikat am gemeldeten Standort erstellen
            Poi newPoi = new Poi();
            newPoi.longitude = lon;
            newPoi.latitude = lat;
            newPoi.latestUpVoteTime = poiInfo.getTimestamp();
            newPoi.categoryIds = poiInfo.categoryIds;
            newPoi.directions = categories;
            newPoi.primaryIndex = poiInfo.poiId;
            Random random = new Random();
            // Random non-negative ids are drawn until one is not yet used in the route cache.
            int poiId = Math.abs(random.nextInt());
            while (CacheManager.routeCache.containsPoiId(poiId)) {
                poiId = Math.abs(random.nextInt());
            }
            newPoi.poiId = poiId;
            CacheManager.routeCache.addPoi(newPoi);
            speedcamCache.insertItem(newPoi);
        }
    }

    /**
     * Returns the cached camera at the index indexOf finds for this longitude, or null when that
     * index is negative.
     */
    public static Poi findCachedSpeedcam(final double lon) {
        int index = speedcamCache.indexOf(lon);
        if (index >= 0) {
            return speedcamCache.items.get(index).point;
        } else {
            return null;
        }
    }

    public static void resetCheckTimer() {
        // Setting 1 instead of 0 keeps the timer from counting as unset, so it is not restarted.
        // The next check then sees it as expired once uptime exceeds 15 minutes.
        SpeedcamUpdater.LastUpdate.lastCheckTime = 1;
    }
}
