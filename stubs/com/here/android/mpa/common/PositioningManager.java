// Stand-in for the HERE SDK's PositioningManager: stands for the device; reports the position last fed to it (by a test or the start) to weakly held listeners. No engine: nothing is drawn.
package com.here.android.mpa.common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** The positioning singleton. No sensor is read: feedPosition is the only source of positions. */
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

    private PositioningManager() {
    }

    public static PositioningManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean start(LocationMethod method) {
        this.method = method;
        return true;
    }

    public synchronized void stop() {
        method = LocationMethod.NONE;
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

    /** The last position fed, or null before the first. */
    public synchronized GeoPosition getPosition() {
        return position;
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
        dataSource = source;
        return true;
    }

    public synchronized LocationDataSource getDataSource() {
        return dataSource;
    }

    /**
     * The device side of the stand-in: a test or the start calls this with a new fix. It is kept
     * as the current position and, while positioning is started, passed to every live listener.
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
