/*
 * Confirm listener that on a positive answer clears all offline POIs, starts a map check and
 * update when offline access is allowed, and posts a fragment refresh right away.
 */
package app.gui.cockpit;

import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import app.destinations.MapDownloadTask;
import app.poi.model.OfflinePois;

public class UpdateCampingCallback implements ConfirmDialog.ConfirmListener
{
    public final OptionsItemClickListener listener;
    public final BaseActivity activity;

    public UpdateCampingCallback(OptionsItemClickListener listener, BaseActivity activity)
    {
        this.listener = listener;
        this.activity = activity;
    }

    @Override public void onPositive(Boolean param)
    {
        OfflinePois.clearAll(listener.fragment.getActivity());
        // The map result arrives later through UpdateCampingResultCallback, which refreshes the
        // list again.
        if (AppUtils.isOfflineAccess()) MapDownloadTask.checkAndUpdateMaps(activity,new UpdateCampingResultCallback(this));
        OptionsFragment.postRefresh(listener.fragment,listener.bundle);
    }

    @Override public void onNegative(Boolean param)
    {

    }
}
