/*
 * Saves the value passed to onPositive as the zone notice dismissal setting. Cancelling and the
 * constructor argument have no effect.
 */
package app.destinations;

import app.settings.AppSettings;

public class ZoneNoticeCallback implements ConfirmDialog.ConfirmListener {
    public  ZoneNoticeCallback(RouteCalcListener par){}

    @Override
    public void onPositive(Boolean result) {
        AppSettings.zoneNoticeDismissed.set(result, AppSettings.SaveMode.SET_AND_SAVE);
    }

    @Override
    public void onNegative(Boolean result) {

    }
}
