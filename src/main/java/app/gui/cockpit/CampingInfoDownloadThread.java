/*
 * Background thread that shows the loading dialog when an activity exists, downloads all camping
 * info offline POIs, then refreshes the options fragment that started it.
 */
package app.gui.cockpit;

import app.poi.model.OfflinePois;

public class CampingInfoDownloadThread extends Thread
{
    public final CampingInfoDownloadCallback callback;

    public CampingInfoDownloadThread(CampingInfoDownloadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        if (callback.activity != null) callback.activity.showLoadingDialog(true);
        OfflinePois.loadOffline(callback.activity, OfflinePois.LoadType.DOWNLOADALL, OfflinePois.DownloadMode.CAMPINGINFO);
        // Runs only after loadOffline returns.
        OptionsFragment.refreshStatic(callback.listener.fragment,callback.listener.bundle);
    }
}
