/*
 * Background step before a POI search: it waits up to 6 s for the activity's searchLock so a
 * running place lookup can finish, prepares the category selections, then posts executeSearch
 * through SearchRunnable.
 */
package de.calrenix.poibase.gui;

import app.camping.CampingFilters;
import app.destinations.AppUtils;

import java.util.concurrent.TimeUnit;

public class SearchThread extends Thread {
	public final SearchActivity searchActivity;

	public SearchThread(SearchActivity searchActivity) {
		this.searchActivity = searchActivity;
	}

	@Override
	public void run() {
		boolean lock = false;
		try {
			// The permit is released at once, since it serves only as a gate; the search goes on
			// after a timeout or an interrupt as well.
			lock = searchActivity.searchLock.tryAcquire(6000, TimeUnit.MILLISECONDS);
			if (lock) {
				searchActivity.searchLock.release();
			}
		} catch (InterruptedException e1) {
			AppUtils.noOp();
		}

		if (CampingFilters.INSTANCE.state.listType != CampingFilters.PlaceType.NOTHING) {
			searchActivity.searchFormFragment.getSelections().applyPlaceTypeFilter();
		}
		else if (AppUtils.isCampingOrProAllowed()) {
			searchActivity.searchFormFragment.getSelections().clear();
		}
		searchActivity.runOnUiThread(new SearchRunnable(this));
	}
}
