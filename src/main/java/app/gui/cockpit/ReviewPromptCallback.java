/*
 * Handles both answers to a review prompt by opening a follow-up ConfirmDialog. A positive answer
 * asks the user to rate; accepting that clears the pending prompt, stores reviewStatus 1 in the
 * default shared preferences, sets proMode and opens the market page. A negative answer asks what
 * could be improved and opens ContactActivity on yes. In either first answer, a checked box clears
 * reviewPromptPending.
 */
package app.gui.cockpit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import app.destinations.ConfirmDialog.ConfirmListener;
import app.settings.AppSettings;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.ContactActivity;
import de.calrenix.poibase.gui.POIbaseMainActivity;

public class ReviewPromptCallback implements ConfirmListener {
    public final POIbaseMainActivity activity;

    public ReviewPromptCallback(POIbaseMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPositive(Boolean checked) {
        // The checkbox can only clear the pending flag; an unchecked box leaves it unchanged.
        if (checked)
            AppSettings.reviewPromptPending.set(false, AppSettings.SaveMode.SET_AND_SAVE);
        PoibaseApp.clearShutdownHooks();
        ConfirmDialog dialog = new ConfirmDialog(activity, activity.getString(R.string.str_poibasemainactivity_rateapp), ConfirmDialog.DialogButtons.twoButtons);
        dialog.negativeText = activity.getString(R.string.str_poibasemainactivity_asklater);
        dialog.listener = new ConfirmListener() {

            @Override
            public void onPositive(Boolean checked) {
                // Choosing to rate clears the pending flag whatever the first checkbox said.
                AppSettings.reviewPromptPending.set(false, AppSettings.SaveMode.SET_AND_SAVE);
                AppSettings.reviewStatus = 1;
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(activity);
                // Writes reviewStatus under key_review_status with apply, which saves
                // asynchronously.
                prefs.edit().putInt("key_review_status", AppSettings.reviewStatus).apply();
                PoibaseApp.proMode = true;
                AppUtils.openMarketPage(activity);
            }

            // Ask later does nothing, so the pending flag stays as the first answer left it.
            @Override
            public void onNegative(Boolean checked) {
            }

        };
        dialog.show();
    }

    @Override
    public void onNegative(Boolean checked) {
        if (checked)
            AppSettings.reviewPromptPending.set(false, AppSettings.SaveMode.SET_AND_SAVE);
        ConfirmDialog dialog = new ConfirmDialog(activity, activity.getString(R.string.what_can_we_improve), ConfirmDialog.DialogButtons.twoButtons);
        dialog.negativeText = activity.getString(R.string.str_no);
        dialog.listener = new ConfirmListener() {

            @Override
            public void onPositive(Boolean checked) {
                // On this path shutdown hooks are cleared after either answer, whereas the
                // positive path clears them before the rate dialog appears.
                PoibaseApp.clearShutdownHooks();
                Intent dialogintent = new Intent(activity, ContactActivity.class);
                activity.startActivity(dialogintent);
            }

            @Override
            public void onNegative(Boolean checked) {
                PoibaseApp.clearShutdownHooks();
            }

        };
        dialog.show();
    }

}
