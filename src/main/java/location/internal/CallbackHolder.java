/*
 * Pairs a callback with the handler on which its notifications run.
 */
package location.internal;

import android.os.Handler;
import android.os.Looper;

import sdk.positioning.core.PoiQuery;
import location.LocationCallback;
import location.LocationOptions;

public class CallbackHolder implements LocationService.ServiceListener {

    public final LocationCallback callback;
    public final Handler handler;

    public CallbackHolder(LocationCallback callback, Looper looper) {
        Handler handler;
        // new Handler() takes the calling thread's looper and throws if that thread has none, so
        // passing a null looper requires calling from a looper thread.
        if (looper != null) {
            handler = new Handler(looper);
        } else {
            handler = new Handler();
        }

        this.handler = handler;
        this.callback = callback;
    }

    public void dispatchOptionsChanged(PoiQuery options, PoiQuery extraRemoved) {
        final LocationOptions opts = new LocationOptions(options, extraRemoved);

        // Nothing is posted when both active sets are empty, so a change that removes everything
        // the caller requested goes unreported.
        boolean changed = !opts.activeFeatures.isEmpty() || !opts.activeTypes.isEmpty();
        if (changed) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onOptionsChanged(opts);
                }
            });
        }
    }

}
