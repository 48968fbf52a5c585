/*
 * Re-applies the autostart setting on each broadcast it receives by calling updateAutostart
 * without a handler, which also enables or disables this receiver itself.
 */
package de.calrenix.poibase.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starte die Activity-Recognition, wenn der Autostart eingeschaltet ist.
 *
 */
public class PoiwarnerAutostartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent arg1) {
        ActivityRecognitionIntentService.updateAutostart(null, context);
    }
}
