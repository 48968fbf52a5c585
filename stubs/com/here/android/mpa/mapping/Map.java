// Stand-in for the HERE SDK's Map: keeps centre, zoom, tilt, orientation, scheme and the objects added, and projects with plain Web Mercator geometry. No engine: nothing is drawn.
package com.here.android.mpa.mapping;

import android.content.res.Resources;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.ViewRect;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A map view's state. Projections are top-down Web Mercator with 256-pixel tiles; the centre sits
 * at the transform centre and the map is turned by the orientation. Tilt is kept but not projected.
 */
public class Map {
    public enum Animation {
        BOW, LINEAR, NONE
    }

    public enum PedestrianFeature {
        CROSSWALK, STAIRS, BRIDGE, ELEVATOR, ESCALATOR, TUNNEL
    }

    public interface OnTransformListener {
        void onMapTransformStart();

        void onMapTransformEnd(MapState mapState);
    }

    private static final double TILE_SIZE = 256.0;
    private static final double MIN_ZOOM = 0.0;
    private static final double MAX_ZOOM = MapObject.MAX_ZOOM;

    private GeoCoordinate center = new GeoCoordinate(0, 0);
    private double zoomLevel = MIN_ZOOM;
    private float orientation;
    private float tilt;
    private String mapScheme = "normal.day";
    private int width;
    private int height;
    private PointF transformCenter;
    private boolean trafficInfoVisible;
    private boolean fadingAnimations = true;
    private EnumSet<PedestrianFeature> pedestrianFeatures = EnumSet.noneOf(PedestrianFeature.class);
    private final MapTrafficLayer trafficLayer = new MapTrafficLayer();
    private final List<MapObject> objects = new ArrayList<>();
    private final List<OnTransformListener> transformListeners = new CopyOnWriteArrayList<>();

    public Map() {
    }

    // ---- view size (set by the fragment or the off-screen renderer) ----

    synchronized void setViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public synchronized int getWidth() {
        return width;
    }

    public synchronized int getHeight() {
        return height;
    }

    public synchronized Map setTransformCenter(PointF point) {
        transformCenter = point == null ? null : new PointF(point.x, point.y);
        return this;
    }

    // ---- camera ----

    public synchronized GeoCoordinate getCenter() {
        return new GeoCoordinate(center);
    }

    public void setCenter(GeoCoordinate point, Animation animation) {
        // The animation argument is ignored here and in setTilt and zoomTo, so the camera jumps at
        // once, while the HERE SDK animates for BOW and LINEAR.
        setCenter(point, animation, -1, -1f, -1f);
    }

    /** A value of -1 for zoom, orientation or tilt keeps the current one. */
    public void setCenter(GeoCoordinate point, Animation animation, double zoom, float orientation, float tilt) {
        synchronized (this) {
            center = new GeoCoordinate(point);
            if (zoom != -1) {
                zoomLevel = clampZoom(zoom);
            }
            if (orientation != -1f) {
                this.orientation = orientation;
            }
            if (tilt != -1f) {
                this.tilt = tilt;
            }
        }
        transformed();
    }

    public synchronized double getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(double zoom) {
        synchronized (this) {
            zoomLevel = clampZoom(zoom);
        }
        transformed();
    }

    public double getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public double getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public synchronized float getOrientation() {
        return orientation;
    }

    public void setOrientation(float orientation) {
        synchronized (this) {
            this.orientation = orientation;
        }
        transformed();
    }

    public synchronized float getTilt() {
        return tilt;
    }

    public void setTilt(float tilt, Animation animation) {
        synchronized (this) {
            this.tilt = tilt;
        }
        transformed();
    }

    /** Centres on box and picks the largest zoom that shows it all; orientation -1 keeps the current one. */
    public void zoomTo(GeoBoundingBox box, Animation animation, float orientation) {
        int w;
        int h;
        synchronized (this) {
            w = width;
            h = height;
        }
        zoomTo(box, new ViewRect(0, 0, w, h), animation, orientation);
    }

    /** As zoomTo(box, animation, orientation), but fits box into rect of the view. */
    public void zoomTo(GeoBoundingBox box, ViewRect rect, Animation animation, float orientation) {
        synchronized (this) {
            if (orientation != -1f) {
                this.orientation = orientation;
            }
            double[] tl = project(box.getTopLeft(), 0);
            double[] br = project(box.getBottomRight(), 0);
            double boxW = Math.abs(br[0] - tl[0]);
            double boxH = Math.abs(br[1] - tl[1]);
            if (rect.getWidth() > 0 && rect.getHeight() > 0 && (boxW > 0 || boxH > 0)) {
                double zx = boxW > 0 ? log2(rect.getWidth() / boxW) : MAX_ZOOM;
                double zy = boxH > 0 ? log2(rect.getHeight() / boxH) : MAX_ZOOM;
                zoomLevel = clampZoom(Math.min(zx, zy));
            }
            // the box centre goes to the centre of rect
            double scale = Math.pow(2, zoomLevel);
            double[] mid = {(tl[0] + br[0]) / 2 * scale, (tl[1] + br[1]) / 2 * scale};
            PointF pivot = pivot();
            float[] d = rotate(pivot.x - (rect.getX() + rect.getWidth() / 2f),
                    pivot.y - (rect.getY() + rect.getHeight() / 2f), orientation);
            center = unproject(mid[0] + d[0], mid[1] + d[1], zoomLevel);
        }
        transformed();
    }

    // ---- projection ----

    /** The geo coordinate under a view pixel; null if the map has no size yet. */
    public synchronized GeoCoordinate pixelToGeo(PointF point) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        double[] c = project(center, zoomLevel);
        PointF pivot = pivot();
        float[] d = rotate(point.x - pivot.x, point.y - pivot.y, orientation);
        return unproject(c[0] + d[0], c[1] + d[1], zoomLevel);
    }

    /** The view pixel of a geo coordinate. */
    synchronized PointF geoToPixel(GeoCoordinate point) {
        double[] c = project(center, zoomLevel);
        double[] p = project(point, zoomLevel);
        float[] d = rotate((float) (p[0] - c[0]), (float) (p[1] - c[1]), -orientation);
        PointF pivot = pivot();
        return new PointF(pivot.x + d[0], pivot.y + d[1]);
    }

    /** The box around the view's four corners (only the centre if the map has no size yet). */
    public synchronized GeoBoundingBox getBoundingBox() {
        if (width <= 0 || height <= 0) {
            return new GeoBoundingBox(center, center);
        }
        double n = -90, s = 90, w = 180, e = -180;
        for (PointF corner : new PointF[] {new PointF(0, 0), new PointF(width, 0), new PointF(0, height), new PointF(width, height)}) {
            GeoCoordinate g = pixelToGeo(corner);
            n = Math.max(n, g.getLatitude());
            s = Math.min(s, g.getLatitude());
            w = Math.min(w, g.getLongitude());
            e = Math.max(e, g.getLongitude());
        }
        return new GeoBoundingBox(new GeoCoordinate(n, w), new GeoCoordinate(s, e));
    }

    /** The scale denominator (1:x) at the centre for a zoom level, on this device's screen. */
    public synchronized double getScaleFromZoomLevel(double zoom) {
        double metersPerPixel = 2 * Math.PI * GeoCoordinate.EARTH_RADIUS * Math.cos(Math.toRadians(center.getLatitude()))
                / (TILE_SIZE * Math.pow(2, zoom));
        float dpi = Resources.getSystem().getDisplayMetrics().xdpi;
        return metersPerPixel * (dpi > 0 ? dpi : 160f) / 0.0254;
    }

    // ---- objects ----

    public synchronized boolean addMapObject(MapObject object) {
        if (object == null || objects.contains(object)) {
            return false;
        }
        return objects.add(object);
    }

    public synchronized boolean addMapObjects(List<MapObject> list) {
        boolean all = true;
        for (MapObject o : list) {
            all &= addMapObject(o);
        }
        return all;
    }

    public synchronized boolean removeMapObject(MapObject object) {
        return objects.remove(object);
    }

    public synchronized boolean removeMapObjects(List<MapObject> list) {
        boolean all = true;
        for (MapObject o : list) {
            all &= objects.remove(o);
        }
        return all;
    }

    /** The objects added, in order (containers not expanded). */
    synchronized List<MapObject> getMapObjects() {
        return new ArrayList<>(objects);
    }

    // ---- settings ----

    public synchronized String getMapScheme() {
        return mapScheme;
    }

    public synchronized Map setMapScheme(String scheme) {
        mapScheme = scheme;
        return this;
    }

    public synchronized Map setTrafficInfoVisible(boolean visible) {
        trafficInfoVisible = visible;
        return this;
    }

    public synchronized boolean isTrafficInfoVisible() {
        return trafficInfoVisible;
    }

    public MapTrafficLayer getMapTrafficLayer() {
        return trafficLayer;
    }

    public synchronized Map setFadingAnimations(boolean enabled) {
        fadingAnimations = enabled;
        return this;
    }

    public synchronized EnumSet<PedestrianFeature> getPedestrianFeaturesVisible() {
        return EnumSet.copyOf(pedestrianFeatures);
    }

    public synchronized Map setPedestrianFeaturesVisible(EnumSet<PedestrianFeature> features) {
        pedestrianFeatures = EnumSet.copyOf(features);
        return this;
    }

    // ---- transform listeners ----

    public void addTransformListener(OnTransformListener listener) {
        if (listener != null && !transformListeners.contains(listener)) {
            transformListeners.add(listener);
        }
    }

    public void removeTransformListener(OnTransformListener listener) {
        transformListeners.remove(listener);
    }

    /** Tells the listeners, on the main thread, that the camera moved. */
    void transformed() {
        if (transformListeners.isEmpty()) {
            return;
        }
        // Each camera change posts a start and its end together, after the change has already
        // happened, so listeners see no in-between states, while the HERE SDK reports the start
        // when a movement begins.
        final MapState state;
        synchronized (this) {
            state = new MapState(new GeoCoordinate(center), zoomLevel, orientation, tilt);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnTransformListener l : transformListeners) {
                    l.onMapTransformStart();
                }
                for (OnTransformListener l : transformListeners) {
                    l.onMapTransformEnd(state);
                }
            }
        });
    }

    // ---- geometry helpers ----

    private PointF pivot() {
        return transformCenter != null ? transformCenter : new PointF(width / 2f, height / 2f);
    }

    /** Turns (dx, dy) clockwise by degrees (view pixels to world pixels for a map turned by degrees). */
    private static float[] rotate(float dx, float dy, float degrees) {
        double r = Math.toRadians(degrees);
        double cos = Math.cos(r);
        double sin = Math.sin(r);
        return new float[] {(float) (dx * cos - dy * sin), (float) (dx * sin + dy * cos)};
    }

    /** World pixel of a coordinate at a zoom level. */
    private static double[] project(GeoCoordinate g, double zoom) {
        double size = TILE_SIZE * Math.pow(2, zoom);
        double lat = Math.max(-85.05112878, Math.min(85.05112878, g.getLatitude()));
        double sin = Math.sin(Math.toRadians(lat));
        double x = (g.getLongitude() + 180.0) / 360.0 * size;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new double[] {x, y};
    }

    private static GeoCoordinate unproject(double x, double y, double zoom) {
        double size = TILE_SIZE * Math.pow(2, zoom);
        double lon = x / size * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * y / size;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        lon = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        return new GeoCoordinate(lat, lon);
    }

    private static double clampZoom(double zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
