/*
 * Background thread for the full update: it updates all offline POI data, refreshes the options
 * fragment, resets POI tiles when POIs are enabled and, if a map manager exists, records the time
 * and starts a map data update.
 */
package app.gui.cockpit;

import app.poi.model.OfflinePois;
import app.settings.AppSettings;
import app.settings.online.OnlineOfflineSettings;

import de.calrenix.poibase.app.PoibaseApp;

import java.util.Date;

public class UpdateAllThread extends Thread
{
    public final OptionsItemClickListener listener;

    public UpdateAllThread(OptionsItemClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        BaseActivity activity = (BaseActivity) listener.fragment.getActivity();
        if(activity!=null) activity.showLoadingDialog(true);
        OfflinePois.loadOffline(activity, OfflinePois.LoadType.UPDATE, OfflinePois.DownloadMode.ALL);
        OptionsFragment.refreshStatic(listener.fragment,listener.bundle);
        if (OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled()) PoibaseApp.instance.getPoiUpdater().resetTiles(null);
        // The timestamp is stored before performMapDataUpdate is called, so it marks when the
        // update was started.
        if (OptionsFragment.mapManager!=null)
        {
            listener.fragment.onProgress(0);
            AppSettings.offlineMapTimestamp = new Date().getTime();
            AppSettings.saveOfflineMapTimestamp(activity);
            OptionsFragment.mapManager.loader.performMapDataUpdate();
        }
    }
}
