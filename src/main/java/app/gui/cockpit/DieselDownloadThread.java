/*
 * Background thread that downloads all diesel offline POIs, showing the loading dialog only when
 * an activity is present, and then refreshes the options fragment.
 */
package app.gui.cockpit;

import app.poi.model.OfflinePois;

public class DieselDownloadThread extends Thread
{
    public final DieselDownloadCallback callback;

    public DieselDownloadThread(DieselDownloadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        // With a null activity the download still runs, just without a loading dialog.
        if (callback.activity != null) callback.activity.showLoadingDialog(true);
        OfflinePois.loadOffline(callback.activity, OfflinePois.LoadType.DOWNLOADALL, OfflinePois.DownloadMode.DIESEL);
        OptionsFragment.refreshStatic(callback.listener.fragment,callback.listener.bundle);
    }
}
