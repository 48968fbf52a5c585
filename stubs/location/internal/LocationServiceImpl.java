// Stand-in for the map SDK's positioning internals: the location service behind LocationServices,
// served by Android's LocationManager instead of the SDK's positioning service. No native engine.
package location.internal;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import sdk.positioning.core.Availability;
import sdk.positioning.core.PoiQuery;
import sdk.positioning.services.connection.ServiceConnection;
import sdk.positioning.services.model.LocationError;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class LocationServiceImpl implements LocationService {

    public final LocationManager locationManager;
    public final Map<CallbackHolder, LocationListener> listeners = new HashMap<>();
    public final EnumSet<Availability> disabled = EnumSet.noneOf(Availability.class);
    public ServiceConnection.Callbacks callbacks;
    /** Positioning features switched on for this service. */
    public long features;

    public LocationServiceImpl(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void connect(ServiceConnection.Callbacks callbacks) {
        this.callbacks = callbacks;
        if (locationManager == null) {
            callbacks.onConnectionFailed();
        } else {
            callbacks.onConnected();
        }
    }

    @Override
    public synchronized void disconnect() {
        for (LocationListener listener : listeners.values()) {
            locationManager.removeUpdates(listener);
        }
        listeners.clear();
        if (callbacks != null) {
            callbacks.onDisconnected();
            callbacks = null;
        }
    }

    /** The provider for an availability, or null when it is switched off or missing. */
    public String provider(Availability availability) {
        if (locationManager == null || disabled.contains(availability)) {
            return null;
        }
        String name = availability == Availability.Gnss ? LocationManager.GPS_PROVIDER
                : availability == Availability.Network ? LocationManager.NETWORK_PROVIDER : null;
        return name != null && locationManager.getAllProviders().contains(name) ? name : null;
    }

    public Location getLastLocation() {
        Location best = null;
        for (Availability availability : new Availability[] {Availability.Gnss, Availability.Network}) {
            String name = provider(availability);
            if (name == null) {
                continue;
            }
            try {
                Location location = locationManager.getLastKnownLocation(name);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException ignored) {
            }
        }
        return best;
    }

    public int getStatus() {
        long status = Availability.None.value;
        for (Availability availability : new Availability[] {Availability.Gnss, Availability.Network}) {
            String name = provider(availability);
            if (name != null && locationManager.isProviderEnabled(name)) {
                status |= availability.value;
            }
        }
        return (int) status;
    }

    public synchronized boolean requestLocationUpdates(LocationRequest request, final CallbackHolder holder) {
        String name = provider(Availability.Gnss);
        if (name == null) {
            name = provider(Availability.Network);
        }
        if (name == null) {
            holder.handler.post(new LocationFailedNotifier(holder, new LocationError(1, "no location provider")));
            return false;
        }
        LocationListener listener = listeners.get(holder);
        if (listener == null) {
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    holder.handler.post(new LocationChangedNotifier(holder, location));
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
            };
        }
        try {
            locationManager.requestLocationUpdates(name, request.options.fastestInterval, 0f, listener,
                    holder.handler.getLooper());
        } catch (SecurityException e) {
            holder.handler.post(new LocationFailedNotifier(holder, new LocationError(2, e.getMessage())));
            return false;
        }
        listeners.put(holder, listener);
        holder.dispatchOptionsChanged(request.options, new PoiQuery());
        return true;
    }

    public synchronized void removeLocationUpdates(CallbackHolder holder) {
        LocationListener listener = listeners.remove(holder);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }

    public synchronized void setProviderEnabled(Availability availability, boolean enabled) {
        if (enabled) {
            disabled.remove(availability);
        } else {
            disabled.add(availability);
        }
    }

    public synchronized void setFeature(long feature, boolean enabled) {
        if (enabled) {
            features |= feature;
        } else {
            features &= ~feature;
        }
    }

    public synchronized long getFeatures() {
        return features;
    }
}
