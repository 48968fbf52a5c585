/*
 * Applies a new icon scale from a seek bar. Each progress change starts a background thread that,
 * under the map controller's lock, stores the scale between two tile resets, clears the map layer
 * and icon caches, refreshes the visible map area and saves the scale to the default shared
 * preferences. Touch start and stop are ignored.
 */
package app.gui.cockpit;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import app.settings.AppSettings;
import de.calrenix.poibase.app.PoibaseApp;
import poi.cache.CacheManager;

/**
 * Listener for icon scale changes: clears and refreshes the caches,
 * refreshes the map tiles and saves the new scale
 */
public class IconScaleListener implements SeekBar.OnSeekBarChangeListener {
    public final MapController owner;
    /**
     * Written on the calling thread and read by each worker only when it runs, so a worker started
     * for an earlier change may apply a later value.
     */
    private volatile int latestProgress;

    /**
     * constructor
     *
     * @param owner {@link MapController}
     */
    public IconScaleListener(final MapController owner) {
        this.owner = owner;
    }

    @Override
    public synchronized void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        latestProgress = progress;
        (new Thread() {
            public void run() {
                // Holding owner.lock serializes the workers from rapid slider moves with each
                // other and with other code that locks on the same object.
                synchronized (owner.lock) {
                    PoibaseApp.instance.getPoiUpdater().resetTiles(null);
                    AppSettings.iconScale = latestProgress;
                    PoibaseApp.instance.getPoiUpdater().resetTiles(owner);
                    CacheManager.mapLayerCache.clear();
                    CacheManager.iconCache.clear();
                    if (owner.isActive(owner.mapHolder)) {
                        owner.refreshTiles(owner.mapHolder.map.getBoundingBox(), false);
                    }
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.activityRef.get());
                    prefs.edit().putInt("key_settings_icon_scale", AppSettings.iconScale).apply();
                }
            }
        }).start();
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
