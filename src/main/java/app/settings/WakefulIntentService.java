/*
 * Keeps the CPU awake while queued intents are handled. Each start acquires one count of a shared,
 * reference-counted partial wake lock, and the worker releases one count after the subclass work
 * finishes. Intents are redelivered if the process dies.
 */
package app.settings;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

    /**
     * One lock is shared by all subclasses and created lazily.
     */
    public volatile static PowerManager.WakeLock wakeLock;

    public WakefulIntentService(String name) {
        super(name);
        setIntentRedelivery(true);
    }
 
    /**
     * Synchronized so concurrent callers create only one lock.
     */
    synchronized public static PowerManager.WakeLock acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakefulIntentService");
            // With reference counting, each acquire needs its own release, and the lock frees only
            // when the count reaches zero.
            wakeLock.setReferenceCounted(true);
        }
        return wakeLock;
    }

    @Override
    final public void onHandleIntent(Intent intent) {
        try {
            onHandleWork(intent);
        } finally {
            PowerManager.WakeLock wl = acquireWakeLock(getApplicationContext());
            // A release failure is caught so it cannot escape the worker.
            if (wl.isHeld()) {
                try {
                    wl.release();
                } catch (Exception e) {
                    String msg = getClass().getSimpleName();
                }
            }
        }
    }

    abstract public void onHandleWork(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager.WakeLock wl = acquireWakeLock(getApplicationContext());
        // Each start acquires once, also while the lock is held, to match the release done in
        // onHandleIntent.
        wl.acquire();
        super.onStartCommand(intent, flags, startId);
        // Matches the redelivery set in the constructor, so an unfinished intent is delivered
        // again after a restart.
        return (START_REDELIVER_INTENT);
    }
}
