/*
 * Answers a watch message asking to save the current position by getting a location fix. If
 * PoiwarnerService is enabled, its last location is copied. If not, the last GPS fix is used when
 * it is recent; otherwise GPS updates are requested with this service as listener.
 * onLocationChanged and onDestroy remove that listener again.
 */
package de.calrenix.poibase.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Calendar;

public class WearDataLayerListenerService extends WearableListenerService implements LocationListener {
    /**
     * Set only in the branch where PoiwarnerService is disabled, so onDestroy must check it for
     * null.
     */
    public LocationManager lm;

    @Override
    public void onMessageReceived(MessageEvent event) {

        if (event.getPath().equals("/start/SaveCurrentPosition")) {
            Location location;
            location = PoiwarnerService.lastLocation;
            // When the service is enabled but has no location yet, no fix is obtained.
            if (PoiwarnerService.enabled && location != null) {
                location = new Location(location);
            }
            else if (!PoiwarnerService.enabled) {
                lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Location lastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                //check whether last location is fresh enough.
                Calendar cal = Calendar.getInstance();
                // A fix counts as fresh when it is younger than 20 s. At now = 100,000 ms the
                // cutoff is 80,000 ms, so a fix stamped 85,000 ms is used.
                long diff = cal.getTimeInMillis() - (20 * 1000);//20 sec
                if (lastLocation!= null && lastLocation.getTime() > diff) {
                    //This location is fresh
                    location = new Location(lastLocation);

                } else {
                    // Zero minimum time and distance ask for every GPS fix; the first non-null one
                    // makes onLocationChanged remove the listener.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this);
                }

            }
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            final String str = location.getLatitude() + " and " + location.getLongitude();
            location = new Location(location);
            lm.removeUpdates(this);
        }


    }

    @Override
    public void onDestroy() {
        if (lm != null) {
            // Unregisters a listener that is still waiting for a fix when the service is
            // destroyed.
            lm.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        //nothing to do here....
        //listener must be implemented for gps manager

    }

    @Override
    public void onProviderEnabled(String provider) {
        //nothing to do here....
        //listener must be implemented for gps manager
    }

    @Override
    public void onProviderDisabled(String provider) {
        //nothing to do here....
        //listener must be implemented for gps manager
    }

}
