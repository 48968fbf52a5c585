/*
 * Handles the choice of a place link in a dialog: stores its position as the search location,
 * zooms the search form, starts a pending search and releases the search lock.
 */
package app.gui.cockpit;

import android.content.DialogInterface;

import com.here.android.mpa.search.DiscoveryResultPage;

import app.destinations.FallbackPosition;
import de.calrenix.poibase.gui.SearchActivity;
import de.calrenix.poibase.gui.SearchActivity.SearchActivityCallbacks;

public class PlaceLinkClickListener implements DialogInterface.OnClickListener {

    public final SearchActivityCallbacks owner;
    public final DiscoveryResultPage page;

    public PlaceLinkClickListener(SearchActivityCallbacks owner, DiscoveryResultPage page) {
        this.owner = owner;
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the index of the tapped entry, so it selects the place link at the same
        // position in the page.
        SearchActivity.lastPosition = new FallbackPosition(page.getPlaceLinks().get(which).getPosition());
        owner.activity.searchFormFragment.zoomToRadius();
        if (owner.activity.searchPending) {
            owner.activity.startSearchThread();
        }
        // Released last, after any pending search thread has been started.
        owner.activity.searchLock.release();
    }

}
