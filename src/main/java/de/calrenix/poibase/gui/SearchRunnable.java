/*
 * Runnable that SearchThread posts to run executeSearch on the UI thread for its activity.
 */
package de.calrenix.poibase.gui;

public class SearchRunnable implements Runnable {
	public final SearchThread searchThread;

	public SearchRunnable(SearchThread searchThread) {
		this.searchThread = searchThread;
	}

	@Override
	public void run() {
		SearchActivity.triggerSearch(this.searchThread.searchActivity);
	}
}
