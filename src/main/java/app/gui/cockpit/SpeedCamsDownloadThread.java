/*
 * Background thread that downloads all speed camera POIs offline and then refreshes the options
 * fragment that asked for it.
 */
package app.gui.cockpit;

import app.destinations.AppUtils;
import app.poi.model.OfflinePois;

public class SpeedCamsDownloadThread extends Thread
{
    public final SpeedCamsDownloadCallback callback;

    public SpeedCamsDownloadThread(SpeedCamsDownloadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        if (callback.activity != null)
        {
            callback.activity.showLoadingDialog(true);
            // Unlike the other download threads, it also keeps the screen on, and only when an
            // activity exists.
            AppUtils.keepScreenOn(callback.activity);
        }
        OfflinePois.loadOffline(callback.activity, OfflinePois.LoadType.DOWNLOADALL, OfflinePois.DownloadMode.SPEEDCAMS);
        OptionsFragment.refreshStatic(callback.listener.fragment,callback.listener.bundle);
    }
}
