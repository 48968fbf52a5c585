/*
 * Receives POI records requested by DetailLoader and keeps only the one matching the POI the
 * fragment currently shows. It stores that record in the fragment and updates the map, then posts
 * a DetailUpdater to the UI thread. On the main map it adds the POI's marker; inside a
 * SearchResultActivity it swaps in a marker and opens its info bubble instead.
 */
package de.calrenix.poibase.gui;

import android.app.Activity;

import com.here.android.mpa.mapping.MapMarker;

import de.calrenix.poibase.app.PoibaseApp;

import poi.cache.CacheManager;
import app.destinations.InfoBubbleMarker;
import app.marker.InfoBubble;
import app.poi.core.model.Poi;
import app.poi.model.PoiServerClient;

public class PoiResultListener implements PoiServerClient.PoiResultListener {
    public final DetailLoader loader;

    public PoiResultListener(DetailLoader detailLoader) {
        this.loader = detailLoader;
    }

    @Override
    public boolean onPoi(Poi poi, Object tag) {
        PoiInfoFragment fragment = loader.fragment;
        // A result for any id other than the fragment's current POI is ignored, and true is
        // returned just as for a handled one.
        if (fragment.poi.poiId != poi.poiId) {
            return true;
        }
        // The fetched record replaces fragment.poi, so later reads through the fragment see the
        // full data.
        fragment.poi = poi;
        CacheManager.routeCache.showPoi(PoibaseApp.instance.getPoiUpdater().getMapState(), loader.fragment.poi);
        InfoBubble bubble = CacheManager.mapLayerCache.getOrCreateLayer(PoibaseApp.instance.getPoiUpdater().getMapState(), loader.fragment.poi.poiId);
        // The marker is added only when all of these hold: a bubble exists with a marker but no
        // bubble marker, the activity is not a SearchResultActivity, and a map state exists. The
        // 500 ms pause runs first, on the calling thread.
        if (!(bubble == null || bubble.bubbleMarker != null || bubble.marker == null || (loader.activity instanceof SearchResultActivity) || PoibaseApp.instance.getPoiUpdater().getMapState() == null)) {
            try {
                Thread.sleep(500);
            } catch (Exception ignored) {
            }
            PoibaseApp.instance.getPoiUpdater().getMapState().addMapObject(bubble.marker);
        }
        Activity activity = loader.activity;
        if (activity != null) {
            if (activity instanceof SearchResultActivity && bubble != null && bubble.bubbleMarker == null) {
                MapMarker marker = ((SearchResultActivity) activity).replaceMarker(loader.fragment.poi.poiId);
                if (marker != null && PoibaseApp.instance.getPoiUpdater().getMapState() != null) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ignored) {
                    }
                    InfoBubbleMarker infoBubbleMarker = PoibaseApp.instance.getPoiUpdater().getMapState().markerListener;
                    if (infoBubbleMarker != null) {
                        infoBubbleMarker.show(marker);
                    }
                }
            }
            // DetailUpdater rebuilds the views on the UI thread; with no activity, it is never
            // posted.
            loader.activity.runOnUiThread(new DetailUpdater(this, poi));
        }
        return true;
    }

    @Override
    public boolean onPageInfo(int current, int count, int total, String info, Object tag) {
        return true;
    }
}
