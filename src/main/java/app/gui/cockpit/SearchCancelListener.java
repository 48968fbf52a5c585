/*
 * Releases the search activity's search lock when a dialog is cancelled, so cancelling does not
 * leave the lock held.
 */
package app.gui.cockpit;

import android.content.DialogInterface;

import de.calrenix.poibase.gui.SearchActivity.SearchActivityCallbacks;

public class SearchCancelListener implements DialogInterface.OnCancelListener {

    public final SearchActivityCallbacks owner;

    public SearchCancelListener(SearchActivityCallbacks owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        owner.activity.searchLock.release();
    }
}
