// Stand-in for the HERE SDK's GeoPolyline: an ordered list of points with plain nearest-point geometry. No engine: nothing is drawn.
package com.here.android.mpa.common;

import java.util.ArrayList;
import java.util.List;

/** A line through the points added, in order. */
public class GeoPolyline {
    private final List<GeoCoordinate> points = new ArrayList<>();

    public GeoPolyline() {
    }

    public GeoPolyline(List<GeoCoordinate> points) {
        add(points);
    }

    public void add(GeoCoordinate point) {
        points.add(new GeoCoordinate(point));
    }

    public void add(List<GeoCoordinate> points) {
        for (GeoCoordinate p : points) {
            add(p);
        }
    }

    public GeoCoordinate getPoint(int index) {
        return new GeoCoordinate(points.get(index));
    }

    public int getNumberOfPoints() {
        return points.size();
    }

    public List<GeoCoordinate> getAllPoints() {
        return copy(points);
    }

    static List<GeoCoordinate> copy(List<GeoCoordinate> points) {
        List<GeoCoordinate> list = new ArrayList<>(points.size());
        for (GeoCoordinate p : points) {
            list.add(new GeoCoordinate(p));
        }
        return list;
    }

    /** Index of the vertex nearest to c, or -1 for an empty line. */
    public int getNearestIndex(GeoCoordinate c) {
        int best = -1;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            double d = points.get(i).distanceTo(c);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /** The point on the line nearest to c (projected onto each segment), or null for an empty line. */
    public GeoCoordinate getNearest(GeoCoordinate c) {
        if (points.isEmpty()) {
            return null;
        }
        GeoCoordinate best = points.get(0);
        double bestDist = best.distanceTo(c);
        double cos = Math.cos(Math.toRadians(c.getLatitude()));
        for (int i = 1; i < points.size(); i++) {
            GeoCoordinate a = points.get(i - 1);
            GeoCoordinate b = points.get(i);
            // local flat projection: x scaled by cos(latitude)
            double ax = a.getLongitude() * cos, ay = a.getLatitude();
            double bx = b.getLongitude() * cos, by = b.getLatitude();
            double px = c.getLongitude() * cos, py = c.getLatitude();
            double dx = bx - ax, dy = by - ay;
            double len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len));
            GeoCoordinate q = new GeoCoordinate(ay + t * dy, (ax + t * dx) / cos);
            double d = q.distanceTo(c);
            if (d < bestDist) {
                bestDist = d;
                best = q;
            }
        }
        return new GeoCoordinate(best);
    }

    public GeoBoundingBox getBoundingBox() {
        if (points.isEmpty()) {
            return null;
        }
        double n = -90, s = 90, w = 180, e = -180;
        for (GeoCoordinate p : points) {
            n = Math.max(n, p.getLatitude());
            s = Math.min(s, p.getLatitude());
            w = Math.min(w, p.getLongitude());
            e = Math.max(e, p.getLongitude());
        }
        return new GeoBoundingBox(new GeoCoordinate(n, w), new GeoCoordinate(s, e));
    }
}
