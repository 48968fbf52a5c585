/*
 * Runnable that asks the controller's activity to update its nav button, but only when
 * AppUtils.isVersionCodeEight() holds and that activity is a BaseActivity.
 */
package app.gui.cockpit;

import app.destinations.AppUtils;

public class PoiRefreshRunnable implements Runnable {
	final public MapController mapController;
	public PoiRefreshRunnable(MapController mapController) {
		this.mapController = mapController;
	}
	@Override
	public void run() {
		if (AppUtils.isVersionCodeEight() && mapController.activityRef.get() instanceof BaseActivity) {
			((BaseActivity) mapController.activityRef.get()).updateNavButton();
		}
	}

}
