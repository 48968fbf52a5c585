/*
 * Background thread that updates offline speed camera data, refreshes the options fragment and,
 * when POIs are enabled, resets the POI updater's tiles.
 */
package app.gui.cockpit;

import app.poi.model.OfflinePois;
import app.settings.online.OnlineOfflineSettings;

import de.calrenix.poibase.app.PoibaseApp;

public class UpdateSpeedCamsThread extends Thread
{
    public final OptionsItemClickListener listener;

    public UpdateSpeedCamsThread(OptionsItemClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        // The activity is read when the thread runs, so it may be null if the fragment is
        // detached; the update still runs then, without a loading dialog.
        BaseActivity activity = (BaseActivity) listener.fragment.getActivity();
        if(activity!=null) activity.showLoadingDialog(true);
        OfflinePois.loadOffline(activity, OfflinePois.LoadType.UPDATE, OfflinePois.DownloadMode.SPEEDCAMS);
        OptionsFragment.refreshStatic(listener.fragment,listener.bundle);
        if (OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled()) PoibaseApp.instance.getPoiUpdater().resetTiles(null);
    }
}
