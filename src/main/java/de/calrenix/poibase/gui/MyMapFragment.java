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

        try {
            // Takes 100 permits with a 5 s limit so no tile load is in flight when the caches are
            // cleared. The result is ignored, so clearing goes ahead even on timeout.
            PoiTileLoader.requestLimiter.tryAcquire(100, 5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Releases 100 permits in every case, including when tryAcquire timed out or was
            // interrupted.
            PoiTileLoader.requestLimiter.release(100);
        }

        // PoiCache und ausstehende Kacheln leeren (after the release: resetTiles flushes the map
        // layers, and that flush takes the 100 permits itself)
        PoibaseApp.instance.getPoiCache().resetTiles(null);
        PoiUpdater.PendingTiles.clear();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
