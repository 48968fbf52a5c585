/*
 * Asks the app's PoiUpdater to refresh changed POIs for the loaded tiles.
 */
package shared.core.common.map;

import de.calrenix.poibase.app.PoibaseApp;

/**
 * Brings the POI markers on the map up to date after a POI changed on the server.
 */
public class MarkerManager {

    /**
     * Pulls the changes for the loaded tiles (PoiUpdater.updatePois(-1)); off the UI thread.
     */
    public static void update() {
        // Does nothing before the app or its updater exists.
        if (PoibaseApp.instance != null && PoibaseApp.instance.getPoiUpdater() != null) {
            PoibaseApp.instance.getPoiUpdater().updatePois(-1);
        }
    }
}
