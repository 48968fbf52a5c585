/*
 * Shows the dialog for an expired product or license when run, and records in PurchaseManager that
 * it has been shown. Offline versions get a single button whose positive action opens the store
 * page of a replacement app and turns on pro mode. Other versions get two buttons, and the
 * positive one opens PremiumActivity. Either choice writes the state of the don't-show checkbox to
 * the AppSettings flag tertiaryFlag262144 and saves it at once.
 */
package app.billing;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.PremiumActivity;

import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import app.settings.AppSettings;

public final class ExpiredLicenseDialog implements Runnable {
    public final Context context;

    public ExpiredLicenseDialog(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        String msg;
        String yesLabel;
        ConfirmDialog.DialogButtons buttons;
        PurchaseManager.offlineDialogShown = true;
        // The same isOfflineVersion check decides both the texts here and the positive action
        // below, so the two stay in step.
        if (AppUtils.isOfflineVersion()) {
            msg = PoibaseApp.instance.getString(R.string.productExpired);
            yesLabel = PoibaseApp.instance.getString(R.string.toReplaceApp);
            buttons = ConfirmDialog.DialogButtons.oneButton;
        } else {
            msg = PoibaseApp.instance.getString(R.string.licenseExpiredMsg);
            yesLabel = PoibaseApp.instance.getString(R.string.toReactivation);
            buttons = ConfirmDialog.DialogButtons.twoButtons;
        }
        ConfirmDialog confirmDialog = new ConfirmDialog(PoibaseApp.instance, msg, buttons);
        confirmDialog.positiveText = yesLabel;
        confirmDialog.negativeText = PoibaseApp.instance.getString(R.string.str_close);
        // The don't-show box starts ticked, so closing without touching it stores true.
        confirmDialog.dontShowChecked = true;
        confirmDialog.listener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onNegative(Boolean dontShowChecked) {
                AppSettings.tertiaryFlag262144.set(dontShowChecked.booleanValue(), AppSettings.SaveMode.SET_AND_SAVE);
            }

            @Override
            public void onPositive(Boolean dontShowChecked) {
                if (AppUtils.isOfflineVersion()) {
                    PoibaseApp.proMode = true;
                    // Store package id to open; it is replaced by the camping package id when
                    // hasOfflineCamping is true.
                    String appNameOffline = "de.calrenix.poibase";
                    if (AppUtils.hasOfflineCamping()) {
                        appNameOffline = "camping.poibase.de";
                    }
                    try {
                        // The market: scheme is tried first. When no installed app can handle it,
                        // startActivity throws ActivityNotFoundException and the same id is opened
                        // as an https Play Store web link instead.
                        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(new StringBuilder().append("market://details?id=").append(appNameOffline).toString())));
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(new StringBuilder().append("https://play.google.com/store/apps/details?id=").append(appNameOffline).toString())));
                    }
                } else {
                    context.startActivity(new Intent(context, PremiumActivity.class));
                }
                // Stored after the activity is started, so if the fallback startActivity also
                // throws, the setting is left unchanged.
                AppSettings.tertiaryFlag262144.set(dontShowChecked.booleanValue(), AppSettings.SaveMode.SET_AND_SAVE);
            }
        };
        confirmDialog.show();
    }
}
