/*
 * Holds the route segments for one group of POI categories and turns them into speedcam reports
 * and map objects. buildRequest produces the query for the layer's categories, and PoiResultFilter
 * fills entries and WarnerRouteManager's pending and known lists from the results. updateRoutes
 * reports these items to SpeedcamUpdater, unregisterPoints passes them to
 * SpeedcamUpdater.updateCache, and rebuildMapObjects draws them. entries is a copy-on-write list,
 * so the loops here work on a snapshot that concurrent adds or clears do not affect.
 */
package app.destinations;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolygon;
import com.here.android.mpa.common.GeoPolyline;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapPolygon;
import com.here.android.mpa.mapping.MapPolyline;

import app.destinations.WarnerRouteManager.RouteSegment;
import app.poi.core.model.Poi;
import app.poi.model.PoiQuery;
import app.settings.AppSettings;
import app.settings.SpeedcamUpdater;
import poi.cache.CacheManager;

import de.calrenix.poibase.app.PoibaseApp;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class RouteLayer {
    public ArrayList<Integer> categories;

    /**
     * The constructor replaces routeColor and routeWidth, so only outlineColor and outlineWidth
     * keep these defaults.
     */
    public int routeColor = Color.argb(80,255,0,0);
    public int outlineColor = Color.argb(120,0,0,80);
    /**
     * Widths are converted from dp through PoibaseApp.instance, so that instance must exist
     * whenever a layer is created.
     */
    public int routeWidth = AppUtils.dpToPx(PoibaseApp.instance, 20);

    public int outlineWidth = AppUtils.dpToPx(PoibaseApp.instance, 5);
    public String title = null;
    public CopyOnWriteArrayList<RouteSegment> entries = new CopyOnWriteArrayList<>();
    public long timestamp = 0;
    public MapContainer mapContainer = null;
    public boolean overlayShown = false;
    public boolean hasRoute = false;
    public boolean showDirections = false;
    public boolean dailyLoaded = false;

    public RouteLayer(ArrayList<Integer> catgories, String prefixLabel, int color, int width, boolean withDirections) {
        categories = catgories;
        title = prefixLabel;
        routeColor = color;
        routeWidth = width;
        showDirections = withDirections;
    }

    /**
     * Reports every vertex of each non-listed segment as a speedcam point with the bearing from
     * the previous vertex, starting from the POI coordinate; then reports the pending and known
     * POIs with their own directions.
     */
    public void updateRoutes() {
        int beforeRoute = CacheManager.routeCache.entries.size();
        int before = SpeedcamUpdater.speedcamCache.items.size();

        for (RouteSegment entry : entries) {
            if (!WarnerRouteManager.instance.isListedCode(entry.poi.getPrimaryCategoryId())) {
                GeoCoordinate lastPoint = entry.poi.getCoordinate();
                GeoPolyline l = entry.polyline;
                for (int i = 0; i < l.getNumberOfPoints(); i++) {
                    GeoCoordinate nextPoint = l.getPoint(i);
                    int bearing = (int)GeoUtils.bearing(new LatLng(lastPoint.getLatitude(), lastPoint.getLongitude()), new LatLng(nextPoint.getLatitude(), nextPoint.getLongitude()));
                    // Moves a negative bearing into the 0 to 359 range; for example, -30 becomes
                    // 330.
                    bearing = bearing < 0 ? 360 + bearing : bearing;
                    ArrayList<Integer> bearings = new ArrayList(2);
                    bearings.add(bearing);
                    // POIs with two or more directions also get the opposite bearing: 330 gives
                    // 150, while 90 gives -90, which becomes 270.
                    if (entry.poi.getDirectionCount() >= 2) {
                        bearing = bearing - 180;
                        bearing = bearing < 0 ? 360 + bearing : bearing;
                        bearings.add(bearing);
                    }
                    SpeedcamUpdater.reportSpeedcam(nextPoint.getLongitude(), nextPoint.getLatitude(), entry.poi, bearings);
                    // Each bearing is measured from the vertex before, so it follows the direction
                    // of the line.
                    lastPoint = nextPoint;
                }
            }
        }

        for (Poi pendingPoi : WarnerRouteManager.pendingPois) {
            SpeedcamUpdater.reportSpeedcam(pendingPoi.longitude, pendingPoi.latitude, pendingPoi, pendingPoi.directions);
        }

        for (Poi p : WarnerRouteManager.knownPois) {
            SpeedcamUpdater.reportSpeedcam(p.longitude, p.latitude, p, p.directions);
        }

        String msg = "before/after: " + beforeRoute + "/" + before + "//" + CacheManager.routeCache.entries.size() + "/" + SpeedcamUpdater.speedcamCache.items.size();
    }


    public void rebuildMapObjects() {
        // Returns without change when the map engine is not initialized or no map is available.
        if (!MapEngine.isInitialized()) return;
        Map map = null;

        if (PoibaseApp.instance.getPoiUpdater() != null &&
                PoibaseApp.instance.getPoiUpdater().getMapState() != null) {
            map = PoibaseApp.instance.getPoiUpdater().getMapState().getMap();
        }

        if (map != null) {
            if(mapContainer == null) {
                mapContainer = new MapContainer();
            }
            // Objects in the previous container are removed before a new container is created and
            // added to the map for this build.
            mapContainer.removeAllMapObjects();

            mapContainer = new MapContainer();
            map.addMapObject(mapContainer);

            for (RouteSegment entry : entries) {
                if (WarnerRouteManager.instance.isListedCode(entry.poi.getPrimaryCategoryId())
                        && (AppUtils.isVersionCodeSix() || AppSettings.euroDiesel > 0)) {
                    GeoPolygon polygon = new GeoPolygon(entry.polyline.getAllPoints());
                    MapPolygon polygonObject = new MapPolygon(polygon);
                    polygonObject.setLineColor(outlineColor);
                    polygonObject.setLineWidth(outlineWidth);
                    polygonObject.setFillColor(routeColor);

                    mapContainer.addMapObject(polygonObject);
                } else {
                    MapPolyline polylineObject = new MapPolyline(entry.polyline);
                    polylineObject.setLineColor(routeColor);
                    polylineObject.setLineWidth(routeWidth);
                    // The mask is set for levels max-10 to max and then cleared for min to max-10;
                    // with a max of 20, it is set for 10 to 20 and cleared for min to 10, and the
                    // later call decides level 10.
                    polylineObject.setVisibleMask((int) map.getMaxZoomLevel() - 10, (int) map.getMaxZoomLevel());
                    polylineObject.unsetVisibleMask((int) map.getMinZoomLevel(), (int) map.getMaxZoomLevel() - 10);
                    mapContainer.addMapObject(polylineObject);
                }

                // For a cached POI with no directions, adds the bearing from the POI coordinate to
                // polyline point 1, the first routing point, since point 0 is the POI itself; this
                // needs a polyline of at least two points.
                Poi ppoi = CacheManager.routeCache.getPoi(entry.poi.poiId);
                if (ppoi != null && ppoi.hasNoDirections()) {
                    GeoCoordinate nextPoint = entry.polyline.getPoint(1);
                    GeoCoordinate lastPoint = entry.poi.getCoordinate();
                    int bearing = (int)GeoUtils.bearing(new LatLng(lastPoint.getLatitude(), lastPoint.getLongitude()), new LatLng(nextPoint.getLatitude(), nextPoint.getLongitude()));
                    bearing = bearing < 0 ? 360 + bearing : bearing;
                    ppoi.addDirection(bearing);
                }
            }
        }
    }

    public ArrayList<Integer> getCategories() {
        return categories;
    }

    /**
     * The 1500-result limit is the limit that PoiResultFilter's completion check compares against;
     * the label is set only when a title exists.
     */
    public final PoiQuery buildRequest() {
        PoiQuery poiQuery = new PoiQuery();
        poiQuery.attributes =  "text/description/de,settings";
        if (title != null) {
            poiQuery.label = title;
        }
        poiQuery.categoryId = AppUtils.formatNumberRanges(categories);
        poiQuery.limit = "1500";
        return poiQuery;
    }

    /**
     * Passes the longitude of every segment vertex and of every pending and known POI to
     * SpeedcamUpdater.updateCache; PoiResultFilter calls this before clearing those collections.
     */
    public void unregisterPoints() {
        for (RouteSegment entry : entries) {
            GeoPolyline l = entry.polyline;
            for (int i = 0; i<l.getNumberOfPoints(); i++) {
                SpeedcamUpdater.updateCache(l.getPoint(i).getLongitude());
            }
        }

        for (Poi p : WarnerRouteManager.pendingPois) {
            SpeedcamUpdater.updateCache(p.longitude);
        }

        for (Poi p : WarnerRouteManager.knownPois) {
            SpeedcamUpdater.updateCache(p.longitude);
        }
    }

    public boolean containsCategory(int category) {
        // The int is autoboxed to an Integer, so contains matches by value.
        return categories.contains(category);
    }

    /**
     * Linear search that returns the first segment whose POI id matches, or null if none does.
     */
    public RouteSegment findEntryById(int id) {
        for (RouteSegment entry : entries) {
            if (entry.poi.poiId == id) {
                return entry;
            }
        }
        return null;
    }
}
