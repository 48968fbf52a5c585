/*
 * Opens the contact-form URL that DetailUpdater built for a rated site through a VIEW intent when
 * its link row is clicked.
 */
package de.calrenix.poibase.gui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.destinations.AppUtils;

public class ContactFormClickListener implements View.OnClickListener {
    public final DetailUpdater updater;
    public final String url;

    public ContactFormClickListener(DetailUpdater updater, String url) {
        this.updater = updater;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        // Any failure, such as no app being able to handle the intent, is caught and dropped, so
        // the click then has no further effect.
        try {
            AppUtils.vibrate2();
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            updater.resultListener.loader.fragment.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
