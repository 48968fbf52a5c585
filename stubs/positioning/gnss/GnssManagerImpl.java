// Stand-in for the map SDK's positioning internals: GNSS fixes from Android's LocationManager, delivered on its own looper thread. No native engine.
package positioning.gnss;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import positioning.api.GnssEvent;

public class GnssManagerImpl implements GnssManager {

    /** GnssEvent types sent by start and stop. */
    public static final int EVENT_STARTED = 1;
    public static final int EVENT_STOPPED = 2;

    public final LocationManager locationManager;
    public final LooperThread looperThread = new LooperThread();
    /** Direct GPS updates requested by the controller, kept apart from the periodic ones. */
    public LocationListener locationListener;
    public GpsListener periodicListener;

    public GnssManagerImpl(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isSupported() {
        return locationManager != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
    }

    public void start(GnssManager.Listener listener, long interval) {
        stop();
        if (!isSupported()) {
            return;
        }
        periodicListener = new GpsListener(listener);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0f, periodicListener,
                    looperThread.looper());
        } catch (SecurityException e) {
            periodicListener = null;
            return;
        }
        listener.onEvent(new GnssEvent(EVENT_STARTED, SystemClock.elapsedRealtime()));
    }

    public void stop() {
        GpsListener listener = periodicListener;
        if (listener == null) {
            return;
        }
        periodicListener = null;
        locationManager.removeUpdates(listener);
        if (listener.listener != null) {
            listener.listener.onEvent(new GnssEvent(EVENT_STOPPED, SystemClock.elapsedRealtime()));
        }
    }

    /** Hands each fix to the listener as a periodic one; with no listener the fixes are dropped. */
    public static class GpsListener implements LocationListener {

        public final GnssManager.Listener listener;

        public GpsListener(GnssManager.Listener listener) {
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (listener != null) {
                listener.onLocation(location, true);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /** The thread whose looper receives the updates; started on first use. */
    public static class LooperThread extends HandlerThread {

        public LooperThread() {
            super("gnss-looper");
            setDaemon(true);
        }

        public synchronized Looper looper() {
            if (getState() == Thread.State.NEW) {
                start();
            }
            return getLooper();
        }
    }
}
