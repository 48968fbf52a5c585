// Stand-in for the HERE SDK's RoadElement: a stretch of road given by its geometry. The stand-in holds no road data, so lookups find none. No engine: nothing is drawn.
package com.here.android.mpa.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/** A road stretch; the stand-in's routes build them from the geometry they follow. */
public class RoadElement {
    public enum Attribute {
        DIR_FORWARD, DIR_BACKWARD, DIR_BOTH, DIR_NO_CARS, HIGHWAY, NO_THROUGH_TRAFFIC
    }

    private final List<GeoCoordinate> geometry;
    private final Date startTime;
    private final Identifier identifier;

    /** A stretch along geometry (at least one point), reached at startTime; no name, no speed limit, no attributes. */
    public RoadElement(List<GeoCoordinate> geometry, Date startTime) {
        this.geometry = GeoPolyline.copy(geometry);
        this.startTime = startTime;
        // This stub builds the id from the first and last points' hash codes, not from map data as
        // the HERE SDK does.
        this.identifier = new Identifier(((long) geometry.get(0).hashCode() << 32) ^ geometry.get(geometry.size() - 1).hashCode());
    }

    /** No road data: no element is found at any place. */
    public static RoadElement getRoadElement(GeoCoordinate coordinate, String marcCode) {
        return null;
    }

    /** No road data: no elements are found in any box. */
    public static List<RoadElement> getRoadElements(GeoBoundingBox box, String marcCode) {
        return new ArrayList<>();
    }

    public List<GeoCoordinate> getGeometry() {
        return GeoPolyline.copy(geometry);
    }

    /** Length of the geometry in metres. */
    public double getGeometryLength() {
        double length = 0;
        for (int i = 1; i < geometry.size(); i++) {
            length += geometry.get(i - 1).distanceTo(geometry.get(i));
        }
        return length;
    }

    /** Unknown speed limit: 0. */
    public float getSpeedLimit() {
        return 0f;
    }

    public EnumSet<Attribute> getAttributes() {
        return EnumSet.noneOf(Attribute.class);
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    public String getRoadName() {
        return "";
    }

    public String getRouteName() {
        return "";
    }

    public Date getStartTime() {
        return startTime;
    }
}
