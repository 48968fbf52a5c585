/*
 * Turns screen-on and screen-off broadcasts into ScreenMonitor updates. Each one sets the
 * monitor's screenOn flag and then passes the new state to the monitor's listener, which must be a
 * PositioningEngine. A null intent and any other action are ignored.
 */
package positioning.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import positioning.engine.PositioningEngine;

public class ScreenStateReceiver extends BroadcastReceiver {

    public final ScreenMonitor screenMonitor;

    public ScreenStateReceiver(ScreenMonitor screenMonitor) {
        this.screenMonitor = screenMonitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            // The flag is written before the listener is called, so the listener sees the new
            // state on the monitor.
            screenMonitor.screenOn = true;
            ScreenMonitor.ScreenListener listener = screenMonitor.listener;
            if (listener != null) ((PositioningEngine) listener).onScreenStateChanged(true);
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenMonitor.screenOn = false;
            ScreenMonitor.ScreenListener listener = screenMonitor.listener;
            if (listener != null) ((PositioningEngine) listener).onScreenStateChanged(false);
        }
    }
}
