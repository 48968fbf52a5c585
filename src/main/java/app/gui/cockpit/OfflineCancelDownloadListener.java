/*
 * Confirms cancelling a running download from the map-folder row. A positive answer cancels the
 * current operation of OptionsFragment.mapManager's loader and sets progress to 101; a negative
 * answer does nothing.
 */
package app.gui.cockpit;

import app.destinations.ConfirmDialog;

public class OfflineCancelDownloadListener implements ConfirmDialog.ConfirmListener {
    public final OptionsItemClickListener parent;

    public OfflineCancelDownloadListener(OptionsItemClickListener parent) {

        this.parent = parent;
    }

    @Override
    public void onPositive(Boolean isLongClick) {
        OptionsFragment.mapManager.loader.cancelCurrentOperation();
        parent.fragment.onProgress(101);
    }

    @Override
    public void onNegative(Boolean isLongClick) {

    }
}
