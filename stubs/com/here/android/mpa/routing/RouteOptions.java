// Stand-in for the HERE SDK's RouteOptions: keeps every option set; the plain route uses the transport mode for its speed. No engine.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.TransitType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class RouteOptions {
    public enum TransportMode {
        CAR,
        PEDESTRIAN,
        PUBLIC_TRANSPORT,
        TRUCK,
        BICYCLE,
        SCOOTER
    }

    public enum Type {
        FASTEST,
        SHORTEST,
        BALANCED
    }

    public enum TruckType {
        TRUCK,
        TRACTOR_TRUCK
    }

    public enum HazardousGoodType {
        EXPLOSIVE,
        GAS,
        FLAMMABLE,
        COMBUSTIBLE,
        ORGANIC,
        POISON,
        RADIOACTIVE,
        CORROSIVE,
        POISONOUS_INHALATION,
        HARMFUL_TO_WATER,
        OTHER
    }

    public enum PublicTransportLinkFlag {
        ONLY_BARRIER_FREE
    }

    public enum TimeType {
        DEPARTURE,
        ARRIVAL
    }

    private TransportMode transportMode = TransportMode.CAR;
    private Type routeType = Type.FASTEST;
    private float truckHeight;
    private float truckLength;
    private float truckLimitedWeight;
    private float truckWidth;
    private int truckTrailersCount;
    private TruckType truckType = TruckType.TRUCK;
    private EnumSet<HazardousGoodType> hazardousGoods = EnumSet.noneOf(HazardousGoodType.class);
    private boolean highwaysAllowed = true;
    private boolean tollRoadsAllowed = true;
    private boolean ferriesAllowed = true;
    private boolean tunnelsAllowed = true;
    private boolean dirtRoadsAllowed = true;
    private boolean carShuttleTrainsAllowed = true;
    private boolean carpoolAllowed;
    private final EnumSet<TransitType> publicTransportTypes = EnumSet.allOf(TransitType.class);
    private final EnumSet<PublicTransportLinkFlag> publicTransportLinkFlags = EnumSet.noneOf(PublicTransportLinkFlag.class);
    private int transitMaximumChanges = -1;
    private int routeCount = 1;
    private int startDirection = -1;
    private final List<String> excludedRoutingZones = new ArrayList<>();

    public RouteOptions() {
    }

    /** A copy of other's options. */
    public RouteOptions(RouteOptions other) {
        transportMode = other.transportMode;
        routeType = other.routeType;
        truckHeight = other.truckHeight;
        truckLength = other.truckLength;
        truckLimitedWeight = other.truckLimitedWeight;
        truckWidth = other.truckWidth;
        truckTrailersCount = other.truckTrailersCount;
        truckType = other.truckType;
        hazardousGoods = EnumSet.copyOf(other.hazardousGoods);
        highwaysAllowed = other.highwaysAllowed;
        tollRoadsAllowed = other.tollRoadsAllowed;
        ferriesAllowed = other.ferriesAllowed;
        tunnelsAllowed = other.tunnelsAllowed;
        dirtRoadsAllowed = other.dirtRoadsAllowed;
        carShuttleTrainsAllowed = other.carShuttleTrainsAllowed;
        carpoolAllowed = other.carpoolAllowed;
        publicTransportTypes.clear();
        publicTransportTypes.addAll(other.publicTransportTypes);
        publicTransportLinkFlags.addAll(other.publicTransportLinkFlags);
        transitMaximumChanges = other.transitMaximumChanges;
        routeCount = other.routeCount;
        startDirection = other.startDirection;
        excludedRoutingZones.addAll(other.excludedRoutingZones);
    }

    public TransportMode getTransportMode() {
        return transportMode;
    }

    public RouteOptions setTransportMode(TransportMode mode) {
        transportMode = mode;
        return this;
    }

    /**
     * The type is only stored: the plain route comes out the same for every route type, truck
     * setting and road permission, while the HERE SDK routes according to them.
     */
    public RouteOptions setRouteType(Type type) {
        routeType = type;
        return this;
    }

    public RouteOptions setTruckHeight(float height) {
        truckHeight = height;
        return this;
    }

    public RouteOptions setTruckLength(float length) {
        truckLength = length;
        return this;
    }

    public RouteOptions setTruckLimitedWeight(float weight) {
        truckLimitedWeight = weight;
        return this;
    }

    public RouteOptions setTruckWidth(float width) {
        truckWidth = width;
        return this;
    }

    public RouteOptions setTruckTrailersCount(int count) {
        truckTrailersCount = count;
        return this;
    }

    public RouteOptions setTruckType(TruckType type) {
        truckType = type;
        return this;
    }

    public RouteOptions setTruckShippedHazardousGoods(EnumSet<HazardousGoodType> goods) {
        hazardousGoods = EnumSet.copyOf(goods);
        return this;
    }

    public RouteOptions setHighwaysAllowed(boolean allowed) {
        highwaysAllowed = allowed;
        return this;
    }

    public RouteOptions setTollRoadsAllowed(boolean allowed) {
        tollRoadsAllowed = allowed;
        return this;
    }

    public RouteOptions setFerriesAllowed(boolean allowed) {
        ferriesAllowed = allowed;
        return this;
    }

    public boolean areFerriesAllowed() {
        return ferriesAllowed;
    }

    public RouteOptions setTunnelsAllowed(boolean allowed) {
        tunnelsAllowed = allowed;
        return this;
    }

    public RouteOptions setDirtRoadsAllowed(boolean allowed) {
        dirtRoadsAllowed = allowed;
        return this;
    }

    public RouteOptions setCarShuttleTrainsAllowed(boolean allowed) {
        carShuttleTrainsAllowed = allowed;
        return this;
    }

    public RouteOptions setCarpoolAllowed(boolean allowed) {
        carpoolAllowed = allowed;
        return this;
    }

    public RouteOptions setPublicTransportTypeAllowed(TransitType type, boolean allowed) {
        if (allowed) {
            publicTransportTypes.add(type);
        } else {
            publicTransportTypes.remove(type);
        }
        return this;
    }

    public boolean isPublicTransportTypeAllowed(TransitType type) {
        return publicTransportTypes.contains(type);
    }

    public RouteOptions setPublicTransportLinkFlag(PublicTransportLinkFlag flag, boolean enabled) {
        if (enabled) {
            publicTransportLinkFlags.add(flag);
        } else {
            publicTransportLinkFlags.remove(flag);
        }
        return this;
    }

    public RouteOptions setTransitMaximumChanges(int changes) {
        transitMaximumChanges = changes;
        return this;
    }

    public int getTransitMaximumChanges() {
        return transitMaximumChanges;
    }

    public RouteOptions setRouteCount(int count) {
        routeCount = count;
        return this;
    }

    public int getRouteCount() {
        return routeCount;
    }

    public RouteOptions setStartDirection(int direction) {
        startDirection = direction;
        return this;
    }

    public void excludeRoutingZones(List<String> zoneIds) {
        excludedRoutingZones.addAll(zoneIds);
    }
}
