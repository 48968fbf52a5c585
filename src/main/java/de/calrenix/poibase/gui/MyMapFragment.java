package de.calrenix.poibase.gui;

import com.here.android.mpa.mapping.AndroidXMapFragment;

import de.calrenix.poibase.app.PoibaseApp;

import app.marker.PoiTileLoader;
import app.marker.PoiUpdater;

import java.util.concurrent.TimeUnit;

/**
 * Map fragment that drops cached POI data whenever it pauses.
 */
public class MyMapFragment extends AndroidXMapFragment {

    @Override
    public void onPause() {

        boolean acquired = false;
        try {
            // Takes 100 permits with a 5 s limit so no tile load is in flight when the caches are
            // cleared. Clearing goes ahead even on timeout.
            acquired = PoiTileLoader.requestLimiter.tryAcquire(100, 5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Releases the 100 permits only when tryAcquire actually obtained them.
            if (acquired) {
                PoiTileLoader.requestLimiter.release(100);
            }
        }

        // PoiCache und ausstehende Kacheln leeren (after the release: resetTiles flushes the map
        // layers, and that flush takes the 100 permits itself)
        PoibaseApp.instance.getPoiUpdater().resetTiles(null);
        PoiUpdater.PendingTiles.clear();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
