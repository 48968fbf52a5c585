/*
 * Walks every offline POI database type, skips those ruled out by license checks and existing
 * data, asks the server for each remaining type's current version, and downloads the whole
 * database when none is installed or the stored version is older. The server version is written
 * into OfflinePois.indices and compared with AppSettings.databaseVersions. Both arrays are indexed
 * by the type's value. For the camping database under a camping or pro license, the online/offline
 * display mode is reapplied whether or not a download happened. Types are handled one after
 * another in enum order.
 */
package app.gui.cockpit;

import campingplus.poibase.de.R;

import app.destinations.AccessRules;
import app.destinations.AppUtils;
import app.poi.model.OfflinePois;
import app.settings.AppSettings;
import app.settings.online.OnlineOfflineSettings.OnlineOfflineSettingsHolder;
import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.POIbaseMainActivity;

/**
 * installs and updates the offline POI databases
 */
public class DatabaseUpdater implements Runnable {

    /**
     * Activity that supplies the dialog texts, shows the progress dialog and is passed to the
     * offline load.
     */
    public final POIbaseMainActivity activity;

    public DatabaseUpdater(POIbaseMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Each type is first checked against the license and data rules, then mapped to a download
        // mode; a type failing either step is skipped.
        for (OfflinePois.DatabaseType db : OfflinePois.DatabaseType.values()) {

            if (db == OfflinePois.DatabaseType.DatabaseCamping) {
                // skip camping db if there is no license and no data
                if (!AppUtils.isCampingOrProAllowed() && !OfflinePois.hasData(OfflinePois.DownloadMode.CAMPINGINFO))
                    continue;
            } else if (db == OfflinePois.DatabaseType.DatabaseSpeedcam) {
                // skip speedcam db if search is not allowed, camping/pro is allowed or there is no data
                if (!AccessRules.isSearchAllowed() || AppUtils.isCampingOrProAllowed()
                        || !OfflinePois.hasData(OfflinePois.DownloadMode.SPEEDCAMS))
                    continue;
            } else if (db == OfflinePois.DatabaseType.DatabaseDiesel) {
                // Diesel is kept when isVersionCodeSix holds or diesel data already exists;
                // highway has no such check.
                if (!AppUtils.isVersionCodeSix() && !OfflinePois.hasData(OfflinePois.DownloadMode.DIESEL))
                    continue;
            } else if (db == OfflinePois.DatabaseType.DatabaseHighway) {
            }

            // Mode stays null only on the branch that continues, so every later use sees one of
            // the four modes.
            OfflinePois.DownloadMode mode = null;
            if (db == OfflinePois.DatabaseType.DatabaseCamping) {
                mode = OfflinePois.DownloadMode.CAMPINGINFO;
            } else if (db == OfflinePois.DatabaseType.DatabaseSpeedcam) {
                mode = OfflinePois.DownloadMode.SPEEDCAMS;
            } else if (db == OfflinePois.DatabaseType.DatabaseDiesel) {
                mode = OfflinePois.DownloadMode.DIESEL;
            } else if (db == OfflinePois.DatabaseType.DatabaseHighway) {
                mode = OfflinePois.DownloadMode.HIGHWAY_POIS;
            } else {
                // skip unknown db's
                continue;
            }

            // check for new version
            int version = PoibaseApp.instance.getServerClient().getVersion(PoibaseApp.instance.getExportFileName(mode));
            // A negative result leaves the earlier index value in place, so the comparison below
            // uses whatever was stored before.
            if (version > -1) {
                // server version available
                String versionLog = "camping db version on server: " + version + " / " + db.value;
                OfflinePois.indices[db.value] = version;
            }

            // existing database and not new version, so do nothing
            if (OfflinePois.hasData(mode) && AppSettings.databaseVersions[db.value] >= OfflinePois.indices[db.value]) {

                // Even without a download, the camping database reapplies the online/offline state
                // so the map follows the current POI setting.
                if (db == OfflinePois.DatabaseType.DatabaseCamping && AppUtils.isCampingOrProAllowed()) {
                    // apply the online/offline display mode
                    MapController.applyOnlineState(PoibaseApp.instance.getPoiUpdater()
                            .getMapState(), OnlineOfflineSettingsHolder.instance.isPoisEnabled(), null, false);

                }
                continue;
            }

            // Reached when data is missing or the local version is below the index; for example
            // local 11 against server 12 triggers the download, while 12 against 12 continued
            // above.
            String localVersionLog = "db version: " + AppSettings.databaseVersions[db.value];

            // Checked before the download, so the text tells an update of existing data from a
            // first install.
            String message = OfflinePois.hasData(mode) ? activity.getString(R.string.installing_update) : activity.getString(R.string.first_initialization);

            // first initialization or update -> show dialog
            activity.showProgressDialog(true, message);

            // download the whole database
            OfflinePois.loadOffline(activity, OfflinePois.LoadType.DOWNLOADALL, mode);
            // Closes the dialog once loadOffline has returned.
            activity.showLoadingDialog(false);

            // Same display-mode step as on the up-to-date path, so camping ends in the same map
            // state either way.
            if (db == OfflinePois.DatabaseType.DatabaseCamping && AppUtils.isCampingOrProAllowed()) {
                // apply the online/offline display mode
                MapController.applyOnlineState(PoibaseApp.instance.getPoiUpdater().getMapState(), OnlineOfflineSettingsHolder.instance.isPoisEnabled(), null, false);
            }
        }
    }
}
