/*
 * Builds a RoutesRequest from a RoutePlan. The first two waypoints become the origin and
 * destination, and the plan's UMRouteOptions are copied onto the request: route count, units,
 * park-and-ride, transport modes, walk speed, walk distance, transfer limit and time. The
 * constructor first hands the new request, the plan and the listener to UrbanRequest, then changes
 * the inherited request field. Scope, units, park-and-ride and modes are set before
 * request.applyOptions runs; walk, distance, transfer and time settings are set after it.
 */
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.common.TransitType;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.UMRouteOptions;
import com.here.android.mpa.urbanmobility.ParkAndRideRouteOptions;
import com.here.android.mpa.urbanmobility.RequestManager;
import com.here.android.mpa.urbanmobility.TransportType;
import com.nokia.maps.RoutePlanImpl;

import java.util.Date;
import java.util.EnumSet;

import urban.transit.client.api.request.ParkAndRideParams;
import urban.transit.client.api.request.RoutesRequest;
import urban.transit.client.api.request.model.Coordinate;

public class UrbanRouteRequest extends UrbanRequest<RoutesRequest>{

    public UrbanRouteRequest(String appId, String appCode, String token, RoutePlan plan, RequestManager.ResponseListener<UrbanRouteResponse> responseListener) {
        // Only waypoints 0 and 1 are read, each from its original position, so the plan needs at
        // least two waypoints. Any further waypoints are ignored.
        super(new RoutesRequest(appId, appCode, token, new Coordinate(plan.getWaypoint(0).getOriginalPosition().getLatitude(), plan.getWaypoint(0).getOriginalPosition().getLongitude()),
                new Coordinate(plan.getWaypoint(1).getOriginalPosition().getLatitude(), plan.getWaypoint(1).getOriginalPosition().getLongitude())), plan, responseListener);
        RoutePlanImpl impl = RoutePlanImpl.get(plan);
        final UMRouteOptions options = impl.getUMRouteOptions();

        // Every request built here uses Scope.ALL.
        request.scope = RoutesRequest.Scope.ALL;
        request.setRouteCount((options.getRouteCount()));
        request.strictRouteCount = options.isStrictRouteCountEnabled();

        // With no units in the options, the request keeps its own units value.
        if (options.getUnits() != null) {
            request.units = options.getUnits().toString();
        }

        ParkAndRideRouteOptions parkingOptions = options.getParkAndRideRouteOptions();

        if (parkingOptions != null) {
            ParkAndRideParams parkAndRide = UrbanParkAndRideOptions.get(parkingOptions).toRequestOptions();
            request.parkAndRide = parkAndRide;
        }

        // A non-null allowed set is used as it is; the per-transit-type and ferry flags are
        // consulted only when the set is null.
        EnumSet<TransportType> allowedTransports = options.getAllowedTransports();

        // Without an explicit set, start from all types and drop the disallowed ones
        if (allowedTransports == null)
        {
            allowedTransports = EnumSet.allOf(TransportType.class);

            for (final TransitType transitType : TransitType.values())
            {
                if (!options.isPublicTransportTypeAllowed(transitType))
                {
                    // Removing a type that is already gone does nothing, so several transit types
                    // that map to the same TransportType are handled correctly.
                    allowedTransports.remove(TransportTypeMapper.fromTransitType(transitType));
                }
            }

            if (!options.areFerriesAllowed())
            {
                // For example, with every transit type allowed but ferries off, the modes end up
                // as every TransportType except WATER_BOAT_OR_FERRYS.
                allowedTransports.remove(TransportType.WATER_BOAT_OR_FERRYS);
            }
        }

        request.modes = TransportTypeMapper.toModes(allowedTransports);

        if (options.getTransitOptions() != null) {
            UrbanTransitOptions.get(options.getTransitOptions()).toRequestOptions();
        }
        request.applyOptions();

        float transitWalkTimeMultiplier = options.getTransitWalkTimeMultiplier();
        // WalkSpeedMapper translates the walk-time multiplier into the request's walk speed.
        request.setWalkSpeed(WalkSpeedMapper.fromMultiplier(transitWalkTimeMultiplier));

        int transitWalkMaxDistance = options.getTransitWalkMaxDistance();
        // A negative option means no limit and is sent as null. For example, -1 becomes null and
        // 500 becomes 500.
        request.setMaxWalkDistance(transitWalkMaxDistance < 0 ? null : Integer.valueOf(transitWalkMaxDistance));

        int maxTransitTransfers = options.getTransitMaximumChanges();
        // The same rule as the walk distance: a negative change count becomes null.
        request.setMaxChanges(maxTransitTransfers < 0 ? null : Integer.valueOf(maxTransitTransfers));

        // Starts as the current time and is passed to options.getTime, which also returns the time
        // type; the same Date then goes to setTime.
        final Date time = new Date();

        RouteOptions.TimeType timeType = options.getTime(time);

        request.setTime(time);
        // A null time type leaves arrival null. ARRIVAL gives TRUE, and any other type gives
        // FALSE.
        request.setArrival(timeType != null ?
                Boolean.valueOf(RouteOptions.TimeType.ARRIVAL == timeType) : null);
    }

    /**
     * Sets the number of routes to return.
     */
    @Override
    public void setRouteCount(int routeCount)
    {
        // Writes straight to the wrapped request, replacing the count the constructor copied from
        // the options.
        request.setRouteCount((routeCount));
    }
}
