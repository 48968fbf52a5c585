/*
 * Hides the search activity's progress dialog when run.
 */
package app.gui.cockpit;

import de.calrenix.poibase.gui.SearchActivity.SearchActivityCallbacks;

public class SearchRefreshRunnable implements Runnable {

    public final SearchActivityCallbacks owner;

    public SearchRefreshRunnable(SearchActivityCallbacks owner) {
        this.owner = owner;
    }

    public void run() {
        owner.activity.toggleProgressDialog(false);
    }

}
