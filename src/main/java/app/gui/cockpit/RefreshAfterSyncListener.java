/*
 * When the single-choice setting is confirmed, refreshes the options screen by calling
 * OptionsFragment.postRefresh with the parent ItemClickListener's fragment and bundle.
 */
package app.gui.cockpit;

import app.settings.ui.SingleChoiceSetting;

public class RefreshAfterSyncListener implements SingleChoiceSetting.ConfirmCallback {
    public final ItemClickListener parent;

    public RefreshAfterSyncListener(ItemClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onConfirm() {
        OptionsFragment.postRefresh(parent.fragment, parent.bundle);
    }
}
