/*
 * Starts a mail to the POI's contact address from its e-mail row, through an app chooser titled
 * E-Mail.
 */
package de.calrenix.poibase.gui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.destinations.AppUtils;

public class EmailClickListener implements View.OnClickListener {
    public final DetailUpdater updater;
    public final String email;

    public EmailClickListener(DetailUpdater updater, String email) {
        this.updater = updater;
        this.email = email;
    }

    @Override
    public void onClick(View view) {
        try {
            AppUtils.vibrate2();
            // A SENDTO intent with a mailto URI only matches mail apps; the address is the
            // scheme-specific part and no fragment is set.
            Intent intent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", email, (String) null));
            updater.resultListener.loader.fragment.startActivity(Intent.createChooser(intent, "E-Mail"));
        } catch (Exception ignored) {
        }
    }
}
