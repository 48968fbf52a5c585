/*
 * Keeps the shared list of route layers used for POI warnings, loads each layer's route geometry
 * from the POI server, and answers category questions against the layers. buildPolylines pages
 * POIs for each layer that is not already loading, collecting them through PoiResultFilter into
 * keyed lists. It turns each list into an ordered polyline segment, then has the layer update its
 * routes and map objects. updateProgress uses those segments to show on a progress bar how far the
 * current POI lies between the two end cameras of its segment. It falls back to RouteProgress when
 * no layer covers the POI's category.
 */
package app.destinations;

import android.os.Build;
import android.widget.ProgressBar;

import app.poi.core.model.Poi;
import app.poi.model.PoiQuery;
import app.settings.PoiAlert;
import app.settings.SpeedcamUpdater;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolyline;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.services.PoiwarnerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import poi.cache.CacheManager;

public class WarnerRouteManager {
    public static CopyOnWriteArrayList<Poi> pendingPois = new CopyOnWriteArrayList<>();

    public static CopyOnWriteArrayList<Poi> knownPois = new CopyOnWriteArrayList<>();
    public static WarnerRouteManager instance = new WarnerRouteManager();
    public ArrayList<RouteLayer> warnerRoutes = new ArrayList<>();


    public static WarnerRouteManager getInstance () {
        return instance;
    }


    public void refreshRoutes() {
        for(RouteLayer r : warnerRoutes) {
            r.rebuildMapObjects();
        }
    }

    public static class RouteSegment {
        public GeoPolyline polyline;
        public Poi poi;

    }


    /**
     * Returns the first layer whose showDirections flag is false, or null when there is none.
     */
    public RouteLayer findActiveRoute() {
        for(RouteLayer r : warnerRoutes) {
            if (!r.showDirections) {
                return r;
            }
        }

        return null;
    }

    public void buildPolylines() {


        for(final RouteLayer r: warnerRoutes) {
            if (r.overlayShown) {
                // overlay is already loading
                continue;
            }

            // POIs are fetched in pages of this size, 5000 on API 21 and later. Page n starts at n
            // times the size, so the second page of 5000 starts at offset 5000.
            int chunkSize = 2500;
            if (Build.VERSION.SDK_INT >= 21) {
                chunkSize = 5000;
            }


            // Set only for the length of this load. The finally block clears it even when the
            // query or the polyline building throws.
            r.overlayShown = true;
            try {
                int chunkIndex = 0;


                HashMap<String,List<Poi>> segments = new HashMap<String,List<Poi>>(20);
                ArrayList<Poi> loadedPois = new ArrayList<Poi>(1);

                do {
                    PoiQuery poiQ = r.buildRequest();
                    poiQ.limit = Integer.toString(chunkSize);
                    poiQ.offset = Integer.toString(chunkSize * chunkIndex);

                    boolean more = PoibaseApp.instance.getServerClient().queryPois(poiQ, new PoiResultFilter(r, segments, loadedPois), null);

                    chunkIndex++;

                    // Paging stops when the server reports no more results, or as soon as
                    // loadedPois holds anything. Further pages are requested only while it stays
                    // empty.
                    if (!more || loadedPois.size() > 0) {
                        break;
                    }
                } while (true);

                for (List<Poi> poiList : segments.values()) {

                    // Each POI's name holds its position in the segment, and Arrays.asList writes
                    // through to the null-filled array. Names "2", "0" and "1" place the
                    // coordinates in order 0, 1, 2. A name that is not a number leaves its point
                    // out, and a position at or past the list size throws.
                    GeoCoordinate[] coords = new GeoCoordinate[poiList.size()];
                    List<GeoCoordinate> geos = Arrays.asList(coords);
                    for (Poi poi : poiList) {
                        int idx = -1;
                        try {
                            idx = Integer.parseInt(poi.getNameOrEmpty());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    if (idx > -1) {
                        geos.set(idx, poi.getCoordinate());
                    }
                    }
                    // Slots left null, by a duplicate position or an unparsable name, are dropped,
                    // and the remaining points keep their order.
                    List<GeoCoordinate> points = new ArrayList<GeoCoordinate>(geos.size());
                    for (GeoCoordinate c : geos) {
                        if (c != null) {
                            points.add(c);
                        }
                    }
                    GeoPolyline polyline = new GeoPolyline(points);

                    RouteSegment s = new RouteSegment();
                    s.polyline = polyline;
                    s.poi = poiList.get(0);

                    r.entries.add(s);
                }
                r.updateRoutes();
                r.rebuildMapObjects();
                r.dailyLoaded = true;

            } finally {
                r.overlayShown = false;
            }
        }
    }

    public boolean isOnActiveRoute(int primaryCategoryId) {
        // The start and end category ids count as on the active route without checking any layer.
        if (isSpecialCode(primaryCategoryId)) {
            return true;
        }

        RouteLayer activeRoute = findActiveRoute();
        if (activeRoute != null) {
            return activeRoute.categories.contains(primaryCategoryId);
        }
        return false;
    }

    public boolean containsCode(int primaryCategoryId) {
        for(RouteLayer rl: warnerRoutes) {
            if (rl.categories.contains(primaryCategoryId)) {
                return true;
            }
        }
        return false;
    }


    public boolean containsActiveCode(int primaryCategoryId) {
        for(RouteLayer rl: warnerRoutes) {
            if (rl.showDirections && rl.categories.contains(primaryCategoryId)) {
                return true;
            }
        }
        return false;
    }


    public boolean isEndCode(int primaryCategoryId) {
        return primaryCategoryId == 141845;
    }

    public boolean isStartCode(int primaryCategoryId) {
        return primaryCategoryId == 141510;
    }

    /**
     * Its one id differs from the two that isSpecialCode matches; isListedCode checks this list,
     * not those ids.
     */
    public static final ArrayList<Integer> specialCodes = new ArrayList<Integer>() {
        {
            add(141511);

        }
    };

    public boolean isSpecialCode(int primaryCategoryId) {
        return primaryCategoryId == 141845 || primaryCategoryId == 141510;
    }

    public boolean isListedCode(int primaryCategoryId) {
        return specialCodes.contains(primaryCategoryId);
    }

    /**
     * Sets the bar to max minus current, so it fills as the remaining distance shrinks. By default
     * max is poiAlert.alertType and current is poiAlert.nearestDistance; inside a segment both are
     * replaced by camera distances. Only the first layer whose containsCategory is true is used.
     */
    public void updateProgress(ProgressBar progress, Poi currentPoi, PoiAlert poiAlert) {
        if (currentPoi == null || currentPoi.getPrimaryCategory() == null) {
            return;
        }
        boolean handled = false;

        for (RouteLayer rl : warnerRoutes) {
            if (!rl.containsCategory(currentPoi.getPrimaryCategoryId())) {
                continue;
            }
            handled = true;

            int maxProgress = poiAlert.alertType;
            int curProgress = poiAlert.nearestDistance;


            if (currentPoi.getPrimaryCategory() != null && rl.categories.contains(currentPoi.getPrimaryCategoryId())) {

                Poi firstCamera = currentPoi;
                if (currentPoi.primaryIndex != -1) {
                    // A POI with a primary index is replaced by the POI at that index in the route
                    // cache. If none is found, the loop breaks without touching the bar, and
                    // because handled is already true the fallback is skipped too.
                    firstCamera = CacheManager.routeCache.getPoi(currentPoi.primaryIndex);
                }

                if (firstCamera == null) {
                    break;
                } else {

                    RouteSegment seg = rl.findEntryById(firstCamera.poiId);

                    if (seg != null) {
                        GeoPolyline polyline = seg.polyline;
                        GeoCoordinate lastCoord = polyline.getPoint(polyline.getNumberOfPoints() - 1);
                        // The camera at the other end is looked up by the longitude of the
                        // segment's last point.
                        Poi lastCamera = SpeedcamUpdater.findCachedSpeedcam(lastCoord.getLongitude());

                        // Only cameras with two or more directions depend on the heading. The else
                        // branch always swaps the ends.
                        if (firstCamera.getDirectionCount() >= 2) {

                            int currentIndex = -1;
                            // find the current POI on the segment
                            for (int i = 0; i < polyline.getNumberOfPoints(); i++) {
                                GeoCoordinate coord = polyline.getPoint(i);
                                // A match needs exactly equal latitude and longitude. No match
                                // leaves currentIndex at -1, and index 0 has no previous point, so
                                // both cases swap.
                                if (coord.getLatitude() == currentPoi.getCoordinate().getLatitude() && coord.getLongitude() == currentPoi.getCoordinate().getLongitude()) {
                                    currentIndex = i;
                                    break;
                                }
                            }

                            // keep the order only when heading against the segment's direction
                            float bearingDiff = currentIndex <= 0 ? 0 : Math.abs((int) polyline.getPoint(currentIndex - 1).getHeading(polyline.getPoint(currentIndex)) - PoiwarnerService.lastLocation.getBearing()) % 360;
                            // The difference is folded into the range 0 to 180. With a segment
                            // heading of 10 and a bearing of 200, the difference is 190, which
                            // folds to 170; that is above 135, so the order is kept. A bearing of
                            // 30 gives 20, and the ends swap.
                            if (currentIndex <= 0 || !(Math.min(bearingDiff, 360 - bearingDiff) > 135.0F)) {
                                Poi tmpPoi = firstCamera;
                                firstCamera = lastCamera;
                                lastCamera = tmpPoi;
                            }
                        } else {
                            Poi tmpPoi = firstCamera;
                            firstCamera = lastCamera;
                            lastCamera = tmpPoi;
                        }
                            if (firstCamera != null && lastCamera != null) {
                                // Max becomes the distance between the cameras, and current
                                // becomes the POI's distance to lastCamera less nearestDistance.
                                // With cameras 2000 m apart, the POI 1500 m from lastCamera and
                                // nearestDistance 300, this gives 2000 and 1200, so the bar shows
                                // 800. If either camera is null, the defaults stay.
                                maxProgress = (int) lastCamera.getCoordinate().distanceTo(firstCamera.getCoordinate());
                                int traveledDistance = (int) (currentPoi.getCoordinate().distanceTo(lastCamera.getCoordinate()) - poiAlert.nearestDistance);
                                curProgress = traveledDistance;

                                String msg = "initial / cur: " + maxProgress + "/" + traveledDistance;
                            }
                        }

                    }
            }
            progress.setMax(maxProgress);
            progress.setProgress(maxProgress - curProgress);
            break;

        }

        // No layer covered the POI's category, so the general route progress sets the bar.
        if (!handled) {
            RouteProgress.updateProgress(progress, currentPoi, poiAlert);
        }
    }
}
