/*
 * Runnable that hands one location to a holder's callback on whatever thread runs it, such as the
 * holder's handler.
 */
package location.internal;

import android.location.Location;

public class LocationChangedNotifier implements Runnable {

    public final CallbackHolder holder;
    public final Location location;

    public LocationChangedNotifier(CallbackHolder holder, Location location) {
        this.holder = holder;
        this.location = location;
    }

    @Override
    public void run() {
        holder.callback.onLocationChanged(location);
    }
}
