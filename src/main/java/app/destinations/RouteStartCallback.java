/*
 * Handles confirmation for a slider settings dialog. Confirming first saves the forecast cache
 * setting and then starts a petrol navigator for the stored route, passing false as the last
 * argument. Cancelling does nothing.
 */
package app.destinations;

import android.app.Activity;

import app.settings.range.CacheMaxForecastSetting;
import app.settings.ui.SettingsSliderDialog;

import com.here.android.mpa.routing.Route;

public final class RouteStartCallback implements SettingsSliderDialog.ConfirmListener {
    public final Activity activity;
    public final Route mapRoute;

    public RouteStartCallback(Activity activity, Route mapRoute) {
        this.activity = activity;
        this.mapRoute = mapRoute;
    }

    @Override
    public void onConfirm() {
        CacheMaxForecastSetting.getInstance().save();
        RouteManager.createPetrolNavigator(activity, mapRoute, false);
    }

    @Override
    public void onCancel() {}

}
