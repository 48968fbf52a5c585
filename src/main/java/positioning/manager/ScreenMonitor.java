/*
 * Records whether the screen is on and owns a broadcast receiver that stop unregisters.
 * ScreenStateReceiver updates screenOn from screen broadcasts and notifies the listener.
 */
package positioning.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/** Detects screen on/off events. */
public class ScreenMonitor {

    public final Context context;
    public final ScreenListener listener;
    public boolean screenOn;
    public BroadcastReceiver receiver;

    public ScreenMonitor(Context context, ScreenListener listener) {
        if (listener == null) throw new IllegalArgumentException("listener is null");
        this.context = context;
        this.listener = listener;
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // PowerManager gives the initial state: isScreenOn below API level KITKAT_WATCH, and
        // isInteractive from that level on.
        this.screenOn = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH ?
                powerManager.isScreenOn() : powerManager.isInteractive();
    }

    public void stop() {
        if (receiver == null) return;
        context.unregisterReceiver(receiver);
        // Clearing the field makes a second stop return early instead of unregistering twice.
        receiver = null;
    }

    public interface ScreenListener {
    }
}
