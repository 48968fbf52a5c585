/*
 * Runnable that delivers one request error to a holder's callback on the thread that runs it, for
 * example through the holder's handler.
 */
package location.internal;

import sdk.positioning.services.model.LocationError;

public class LocationFailedNotifier implements Runnable {

    public final CallbackHolder holder;
    public final LocationError error;

    public LocationFailedNotifier(CallbackHolder callbackHolder, LocationError error) {
        this.holder = callbackHolder;
        this.error = error;
    }

    @Override
    public void run() {
        holder.callback.onLocationRequestFailed(error);
    }
}
