/*
 * Confirms cancelling a running map download from the offline-maps row. A positive answer cancels
 * the loader's current operation and sets the fragment's progress to 101; a negative answer does
 * nothing.
 */
package app.gui.cockpit;

import app.destinations.ConfirmDialog;

public class OfflineCancelMapDownloadListener implements ConfirmDialog.ConfirmListener {
    public final OptionsItemClickListener parent;

    public OfflineCancelMapDownloadListener(OptionsItemClickListener parent) {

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
