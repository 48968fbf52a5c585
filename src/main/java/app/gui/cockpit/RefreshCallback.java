/*
 * Turns an index-selection callback into a refresh of the options fragment: whatever index
 * arrives, it posts a refresh with the listener's fragment and bundle.
 */
package app.gui.cockpit;

import app.destinations.AppUtils;

public class RefreshCallback implements AppUtils.IndexCallback {
    public final AnnouncementItemClickListener listener;

    public RefreshCallback(AnnouncementItemClickListener announcementItemClickListener) {
        this.listener = announcementItemClickListener;
    }

    @Override
    public void onIndexSelected(int i) {
        OptionsFragment.postRefresh(this.listener.fragment, this.listener.bundle);
    }
}
