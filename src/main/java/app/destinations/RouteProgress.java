/*
 * Sets a progress bar for a POI alert; by default the maximum is alert.alertType and the progress
 * is alertType minus nearestDistance. For POIs of one fixed category with a matching route
 * segment, both values instead come from distances between the parent POI and a second POI found
 * at the segment's end, with their roles chosen by travel direction. routeLines is the shared
 * segment list searched for that match.
 */
package app.destinations;

import android.widget.ProgressBar;

import de.calrenix.poibase.services.PoiwarnerService;

import app.poi.core.model.Poi;
import app.settings.PoiAlert;
import app.settings.SpeedcamUpdater;
import poi.cache.CacheManager;

import java.util.concurrent.CopyOnWriteArrayList;

public class RouteProgress {

    /**
     * Public static segment list scanned by updateProgress; being copy-on-write, the loop iterates
     * over a snapshot, so writes from other threads do not disturb it.
     */
    public static CopyOnWriteArrayList<WarnerRouteManager.RouteSegment> routeLines = new CopyOnWriteArrayList<>();

    public static void updateProgress(final ProgressBar progressBar, final Poi poi, final PoiAlert alert) {

        int initial = alert.alertType;
        int current = alert.nearestDistance;

        if (poi != null && poi.getPrimaryCategory() != null && poi.getPrimaryCategoryId() == 116930) {

            Poi speedcam2 = null;
            WarnerRouteManager.RouteSegment result1 = null;
            // A POI with primaryIndex -1 is its own parent; otherwise the parent comes from the
            // route cache, and if it is missing the method returns without touching the bar.
            Poi parent = poi.primaryIndex == -1 ? poi : CacheManager.routeCache.getPoi(poi.primaryIndex);

            if (parent == null) {
                return;
            }

            int id = parent.poiId;

            for (WarnerRouteManager.RouteSegment r : routeLines) {
                if (r.poi.poiId == id) {
                    result1 = r;
                    break;
                }
            }

            WarnerRouteManager.RouteSegment routeSegment = result1;

            if (routeSegment != null) {
                // The second POI is looked up by the longitude of the segment's last polyline
                // point.
                speedcam2 = SpeedcamUpdater.findCachedSpeedcam(routeSegment.polyline.getPoint(routeSegment.polyline.getNumberOfPoints() - 1).getLongitude());

                Poi speedcamByBearing = parent;
                Poi speedcamByDistance = speedcam2;

                // Speedcam with two or more directions: swap when driving against the segment
                if (speedcamByBearing.getDirectionCount() >= 2) {
                    int segmentIndex = -1;

                    // Find the polyline point at the speedcam's position
                    for (int index = 0; index < routeSegment.polyline.getNumberOfPoints(); index++) {
                        if (routeSegment.polyline.getPoint(index).getLatitude() == poi.getCoordinate().getLatitude() && routeSegment.polyline.getPoint(index).getLongitude() == poi.getCoordinate().getLongitude()) {
                            segmentIndex = index;
                            break;
                        }
                    }

                    // Coordinates must match exactly; when the match is the first point or none is
                    // found there is no preceding point and no swap. The heading of the leg ending
                    // there is compared with the last location's bearing, folded to 0..180:
                    // heading 10 with bearing 200 gives 190, folded to 170, over 135, so the roles
                    // swap.
                    if (segmentIndex > 0) {
                        double headingAtSegmentPosition = routeSegment.polyline.getPoint(segmentIndex - 1).getHeading(routeSegment.polyline.getPoint(segmentIndex));

                        float bearingDiff = Math.abs((int) headingAtSegmentPosition - PoiwarnerService.lastLocation.getBearing()) % 360;
                        if (speedcam2 != null && Math.min(bearingDiff, 360 - bearingDiff) > 135) {
                            speedcamByBearing = speedcam2;
                            speedcamByDistance = parent;
                        }
                    }
                }

                if (speedcamByDistance != null) {

                    // Maximum is the distance between the two POIs; current is the POI's distance
                    // to speedcamByBearing minus nearestDistance. Example: 1000 m apart, 800 m
                    // from the POI, nearestDistance 300: current 500, so the bar shows 500 of
                    // 1000.
                    double max = speedcamByBearing.getCoordinate().distanceTo(speedcamByDistance.getCoordinate());
                    int max1 = (int) max;
                    double min = poi.getCoordinate().distanceTo(speedcamByBearing.getCoordinate()) - alert.nearestDistance;
                    int min1 = (int) min;

                    String msg3 = "initial / cur: " + max1 + "/" + min1;

                    initial = max1;
                    current = min1;
                }
            }
        }

        progressBar.setMax(initial);
        progressBar.setProgress(initial - current);
    }
}
