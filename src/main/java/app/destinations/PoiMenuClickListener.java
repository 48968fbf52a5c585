/*
 * Handles a choice from a POI menu by matching the chosen label text against localized strings.
 * The choices are: calculate a route, hand off to a navigation app, drop or add a via point on the
 * current route, or create a new POI. Inside POIbaseMainActivity, route changes go through
 * RouteManager.calculateRoute2. From any other activity, the waypoints are converted to LatLng and
 * sent to POIbaseMainActivity in an intent with the startPetrolRouteCalc flag. The waypoint edits
 * read RouteManager.currentRoute, so that route must exist for those two entries.
 */
package app.destinations;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import campingplus.poibase.de.R;

import com.google.android.gms.maps.model.LatLng;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.routing.RouteWaypoint;

import app.poi.model.PoiServerClient;

import de.calrenix.poibase.gui.POIbaseMainActivity;
import de.calrenix.poibase.gui.SelectOvActivity;
import de.calrenix.poibase.services.PoiwarnerService;

import java.util.ArrayList;
import java.util.List;

/** handles the chosen menu entry: route calculation, navigation, removing or adding a waypoint, new POI
 */
public final class PoiMenuClickListener implements DialogInterface.OnClickListener {

    /**
     * Menu texts in display order; which indexes into this list. Each entry is recognized only by
     * comparing its text with a string resource, so a label matching none does nothing beyond
     * resetting rerouteCount.
     */
    public final ArrayList labels;
    public final Activity activity;
    /**
     * Start and destination of the route to calculate. destLat and destLon also serve as the
     * navigation target, the new via point and the new POI position.
     */
    public final double startLat;
    public final double startLon;
    public final double destLat;
    public final double destLon;
    /**
     * Via point that the delete entry removes from the current route.
     */
    public final RouteWaypoint waypoint;

    public PoiMenuClickListener(ArrayList labels,  Activity activity, double startLat, double startLon, double destLat, double destLon, RouteWaypoint waypoint) {
        this.labels=    labels;
        this.activity=  activity;
        this.startLat=  startLat;
        this.startLon=  startLon;
        this.destLat=   destLat;
        this.destLon=   destLon;
        this.waypoint=  waypoint;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reset for every menu choice, including ones that do not route.
        RouteManager.rerouteCount = 0;

        if (((String) labels.get(which)).compareTo(activity.getString(R.string.str_poilistadapter_calculateroute)) == 0) {
            // Guidance is paused before the new two-point route from start to destination is
            // requested.
            RouteManager.setGuidancePaused(true);
            if (!(activity instanceof POIbaseMainActivity)) {
                //direct navigation out of the navigation mode
                final ArrayList<LatLng> waypoints = new ArrayList<>(2);
                waypoints.add(new LatLng(startLat, startLon));
                waypoints.add(new LatLng(destLat, destLon));
                final Intent intent = new Intent(activity, POIbaseMainActivity.class);
                intent.putExtra("showApp", true);
                intent.putExtra("startPetrolRouteCalc", true);
                final Bundle bundle = new Bundle();
                bundle.putSerializable("routeWaypoints", waypoints);
                intent.putExtra("petrolCalculationMode", RouteManager.RecalcMode.YES);
                intent.putExtra("bundle", bundle);
                activity.startActivity(intent);
            } else {
                final List<RouteWaypoint> waypoints = new ArrayList<>(2);
                waypoints.add(new RouteWaypoint(new GeoCoordinate(startLat, startLon)));
                waypoints.add(new RouteWaypoint(new GeoCoordinate(destLat, destLon)));
                // 65535 is passed in the heading position, as the rerouting code does when no
                // bearing is usable.
                RouteManager.calculateRoute2(activity, waypoints, 65535, RouteManager.RecalcMode.YES, false);
            }

        } else {
            if (((String) labels.get(which)).compareTo(activity.getString(R.string.str_poilistadapter_startnavigation)) == 0) {

                // Coordinates are narrowed to float; near 48 degrees the step between float values
                // is about 4e-6 degrees, well under a metre.
                AppUtils.showNavigationAppChooser(activity, (float) destLat, (float) destLon);
            } else if (((String) labels.get(which)).compareTo(activity.getString(R.string.delete_middle_target)) == 0) {
                final List<RouteWaypoint> waypoints = RouteManager.currentRoute.getRoute().getRouteWaypoints();
                // Removal uses equals on the stored waypoint. If the waypoint is not in the list,
                // nothing is removed and the route is still recalculated.
                waypoints.remove(waypoint);
                if (!(activity instanceof POIbaseMainActivity)) {
                    final ArrayList<LatLng> waypointsLL = new ArrayList<>(2);
                    // Every remaining waypoint is converted, so the main activity receives the
                    // full route minus the deleted point.
                    for (final RouteWaypoint waypoint1 : waypoints) {
                        waypointsLL.add(GeoUtils.coordinateToLatLng(waypoint1.getOriginalPosition()));
                    }
                    final Intent intent = new Intent(activity, POIbaseMainActivity.class);
                    intent.putExtra("showApp", true);
                    intent.putExtra("startPetrolRouteCalc", true);
                    final Bundle bundle = new Bundle();
                    bundle.putSerializable("routeWaypoints", waypointsLL);
                    intent.putExtra("petrolCalculationMode", RouteManager.RecalcMode.IF_EXISTING_NOT_ON_CUR_ROUTE);
                    intent.putExtra("bundle", bundle);
                    activity.startActivity(intent);
                } else {
                    RouteManager.calculateRoute2(activity, waypoints, 65535, RouteManager.RecalcMode.IF_EXISTING_NOT_ON_CUR_ROUTE, false);
                }

            } else {
                if (((String) labels.get(which)).compareTo(activity.getString(R.string.add_middle_target)) == 0) {
                    final List<RouteWaypoint> waypoints = RouteManager.currentRoute.getRoute().getRouteWaypoints();

                    final RouteWaypoint selected = new RouteWaypoint(new GeoCoordinate(destLat, destLon));
                    selected.setWaypointType(RouteWaypoint.Type.VIA_WAYPOINT);
                    // The new via point goes right after the start; then, if a GPS fix exists, the
                    // start itself is swapped for the current position. Example: [A, B] becomes
                    // [A, P, B] and then [GPS, P, B]. The list must hold at least one waypoint for
                    // add(1, ...).
                    waypoints.add(1,selected);
                    if (PoiwarnerService.lastLocation!=null) {
                        final GeoCoordinate current = GeoUtils.locationToGeoCoordinate(PoiwarnerService.lastLocation);
                        if (current!=null) {                       //start with GPS+destination+ ...
                            waypoints.remove(0);
                            waypoints.add(0, new RouteWaypoint(new GeoCoordinate(current)));
                        }
                    }
                    if (!(activity instanceof POIbaseMainActivity)) {
                        final ArrayList<LatLng> waypointsLL = new ArrayList<>(3);
                        for (final RouteWaypoint waypoint2 : waypoints) {
                            waypointsLL.add(GeoUtils.coordinateToLatLng(waypoint2.getOriginalPosition()));
                        }
                        final Intent intent = new Intent(activity, POIbaseMainActivity.class);
                        intent.putExtra("showApp", true);
                        intent.putExtra("startPetrolRouteCalc", true);
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("routeWaypoints", waypointsLL);
                        intent.putExtra("petrolCalculationMode", RouteManager.RecalcMode.IF_EXISTING_NOT_ON_CUR_ROUTE);
                        intent.putExtra("bundle", bundle);
                        activity.startActivity(intent);
                    } else {
                        RouteManager.calculateRoute2(activity, waypoints, 65535, RouteManager.RecalcMode.IF_EXISTING_NOT_ON_CUR_ROUTE, false);
                    }

                }else { //         NEW POI

                    if (((String) labels.get(which)).compareTo(activity.getString(R.string.new_poi_menu)) == 0) {

                        // Creating a POI needs an active license; without one, the account dialog
                        // is shown instead.
                        if (!PoiServerClient.instance.hasActiveLicense()) {
                            AppUtils.showCreateAccountDialog(activity, activity.getString(R.string.user_account_or_login_missing));
                        } else {
                            final Intent intent = new Intent(activity, SelectOvActivity.class);
                            // Pro or licensed users get a fixed category group with group
                            // selection on, the listed categories filtered out and search hidden.
                            // Everyone else gets an empty group.
                            if (AppUtils.hasProOrLicense()) {
                                intent.putExtra("groupParam", "13");
                                intent.putExtra("IsGroupSel", true);
                                intent.putExtra("filterOut", "50,480,521,204,411,412,557");
                                intent.putExtra("showSearch", false);
                            } else {
                                intent.putExtra("groupParam", "");
                            }
                            // The same code 1451 is sent as an extra and used as the request code,
                            // so the result arrives in onActivityResult under 1451.
                            intent.putExtra("requestCode", 1451);
                            intent.putExtra("OnlySelectOne", true);
                            intent.putExtra("gps_lat", destLat);
                            intent.putExtra("gps_lon", destLon);
                            activity.startActivityForResult(intent, 1451);
                        }
                    }

                }
            }
        }
    }
}
