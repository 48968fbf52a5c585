/*
 * Handles the answer to the map-folder reset warning. A positive answer sets the options
 * fragment's progress to 0 and runs MapDownloadTask.checkAndUpdateMaps, which reports its outcome
 * to a MapCacheDirChangeCallback holding this listener and the chosen path. A negative answer does
 * nothing.
 */
package app.gui.cockpit;

import app.destinations.ConfirmDialog;
import app.destinations.MapDownloadTask;

public class CacheResetConfirmListener implements ConfirmDialog.ConfirmListener {
    public final MapFolderSelectListener parent;
    public final String path;

    public CacheResetConfirmListener(MapFolderSelectListener parent, String path) {

        this.parent = parent;
        this.path = path;
    }

    @Override
    public void onPositive(Boolean isLongClick) {
        parent.parent.fragment.onProgress(0);

        BaseActivity baseActivity = (BaseActivity) parent.parent.fragment.getActivity();

        MapDownloadTask.checkAndUpdateMaps((BaseActivity) parent.parent.fragment.getActivity(), new MapCacheDirChangeCallback(this, baseActivity));
    }

    @Override
    public void onNegative(Boolean isLongClick) {

    }
}
