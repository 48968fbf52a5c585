/*
 * Runs on its own thread after the vote prompt opens: it asks the map layer cache for a layer for
 * the activity's current poiId and, when none comes back, passes the prompt's POI to
 * showSpeedCamInfo.
 */
package de.calrenix.poibase.gui;

import poi.cache.CacheManager;

public class CockpitActivity$VoteRunnable$VoteCheckRunnable implements Runnable {
    public final CockpitActivity$VoteRunnable runnable;

    public CockpitActivity$VoteRunnable$VoteCheckRunnable(CockpitActivity$VoteRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        if (CacheManager.mapLayerCache.getOrCreateLayer(this.runnable.activity.cockpitHelper, runnable.activity.poiId) == null) {
            runnable.activity.showSpeedCamInfo(runnable.poi);
        }
    }
}
