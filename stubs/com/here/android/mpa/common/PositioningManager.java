// Stand-in for the HERE SDK's PositioningManager: takes the device's GPS fixes (or a test's feedPosition) and reports the last to weakly held listeners. No engine: nothing is drawn.
package com.here.android.mpa.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The positioning singleton. While started, it takes the fixes of the device's GPS provider, as the
 * SDK's device source does, through the context the engine was initialised with; a test may also
 * feed positions itself.
 */
public class PositioningManager {
    public enum LocationMethod {
        NONE, GPS, NETWORK, GPS_NETWORK, INDOOR, GPS_NETWORK_INDOOR
    }

    public enum LocationStatus {
        AVAILABLE, OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE
    }

    public interface OnPositionChangedListener {
        void onPositionUpdated(LocationMethod method, GeoPosition position, boolean isMapMatched);

        void onPositionFixChanged(LocationMethod method, LocationStatus status);
    }

    private static final PositioningManager INSTANCE = new PositioningManager();
    private final List<WeakReference<OnPositionChangedListener>> listeners = new ArrayList<>();
    private LocationMethod method = LocationMethod.NONE;
    private LocationDataSource dataSource = LocationDataSourceDevice.getInstance();
    private boolean mapMatchingEnabled = true;
    private GeoPosition position;
    private final LocationListener gps = fix -> feedPosition(toPosition(fix));

    private PositioningManager() {
    }

    public static PositioningManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean start(LocationMethod method) {
        this.method = method;
        LocationManager device = deviceGps();
        // Only methods named with GPS start updates here, so NETWORK and INDOOR get no fixes,
        // unlike the HERE SDK.
        if (device != null && method.name().contains("GPS")) {
            device.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gps, Looper.getMainLooper());
        }
        return true;
    }

    public synchronized void stop() {
        method = LocationMethod.NONE;
        LocationManager device = deviceGps();
        if (device != null) {
            device.removeUpdates(gps);
        }
    }

    /** The device's location service, once the engine has a context that may read the GPS. */
    private static LocationManager deviceGps() {
        Context context = MapEngine.context;
        if (context == null || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static GeoPosition toPosition(Location fix) {
        return new GeoPosition(new GeoCoordinate(fix.getLatitude(), fix.getLongitude(), fix.getAltitude()),
                fix.getBearing(), fix.getSpeed(), fix.getAccuracy());
    }

    public synchronized void addListener(WeakReference<OnPositionChangedListener> listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(OnPositionChangedListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            OnPositionChangedListener l = listeners.get(i).get();
            if (l == null || l == listener) {
                listeners.remove(i);
            }
        }
    }

    /** The last position taken, else the device's last GPS fix, else null. */
    public synchronized GeoPosition getPosition() {
        LocationManager device = position == null ? deviceGps() : null;
        Location last = device == null ? null : device.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return last == null ? position : toPosition(last);
    }

    /** No road data: the position is never matched to a road element. */
    public RoadElement getRoadElement() {
        return null;
    }

    public synchronized PositioningManager setMapMatchingEnabled(boolean enabled) {
        mapMatchingEnabled = enabled;
        return this;
    }

    public synchronized boolean setDataSource(LocationDataSource source) {
        // The source is only kept: fixes still come from the device GPS, whereas the HERE SDK
        // reads from the source set.
        dataSource = source;
        return true;
    }

    public synchronized LocationDataSource getDataSource() {
        return dataSource;
    }

    /**
     * A new fix, from the device's GPS or a test: it is kept as the current position and, while
     * positioning is started, passed to every live listener.
     */
    public void feedPosition(GeoPosition newPosition) {
        List<OnPositionChangedListener> live = new ArrayList<>();
        LocationMethod current;
        boolean matched;
        synchronized (this) {
            position = newPosition;
            current = method;
            matched = mapMatchingEnabled && newPosition instanceof MatchedGeoPosition;
            if (current == LocationMethod.NONE) {
                return;
            }
            for (int i = listeners.size() - 1; i >= 0; i--) {
                OnPositionChangedListener l = listeners.get(i).get();
                if (l == null) {
                    listeners.remove(i);
                } else {
                    live.add(0, l);
                }
            }
        }
        for (OnPositionChangedListener l : live) {
            l.onPositionUpdated(current, newPosition, matched);
        }
    }
}
