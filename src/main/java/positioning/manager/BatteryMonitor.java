/*
 * Tracks the battery charge as a percentage and reports each valid reading to a listener. start
 * registers a receiver for battery-changed broadcasts and at once handles the sticky intent that
 * registration returns. stop unregisters it, and the receiver field makes both calls idempotent.
 */
package positioning.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryMonitor {

    public final Context context;
    public final BatteryLevelListener listener;
    public BroadcastReceiver receiver;
    /**
     * Stays -1 until the first valid reading arrives.
     */
    public int batteryLevel = -1;

    public BatteryMonitor(Context context, BatteryLevelListener listener) {
        if (listener == null) throw new IllegalArgumentException("listener is null");
        this.context = context;
        this.listener = listener;
    }

    public final void handleBatteryIntent(Intent batteryIntent) {
        if (batteryIntent == null) return;
        int levelExtra = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int maxLevelExtra = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Rejects a missing level (-1), a zero scale that would divide by zero, and a level above
        // its scale. Such intents leave batteryLevel and the listener untouched.
        if (levelExtra < 0 || maxLevelExtra == 0 || maxLevelExtra < levelExtra) return;
        // Level in percent of the reported scale.
        batteryLevel = levelExtra * 100 / maxLevelExtra;
        listener.onLevelChanged(batteryLevel);
    }

    public void stop() {
        if (receiver == null) return;
        context.unregisterReceiver(receiver);
        receiver = null;
    }

    public void start() {
        if (receiver != null) return;
        final IntentFilter battIntFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) return;
                handleBatteryIntent(intent);
            }
        };
        // registerReceiver returns the current sticky battery intent, or null, which
        // handleBatteryIntent ignores, so the level is known without waiting for the next
        // broadcast.
        handleBatteryIntent(context.registerReceiver(receiver, battIntFilter));
    }

    public static interface BatteryLevelListener {
        public void onLevelChanged(int level);
    }
}
