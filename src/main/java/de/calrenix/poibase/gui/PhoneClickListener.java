/*
 * Opens the dialer with the POI's phone number filled in when its phone row is clicked; a DIAL
 * intent does not place the call itself.
 */
package de.calrenix.poibase.gui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.destinations.AppUtils;

public class PhoneClickListener implements View.OnClickListener {
    public final DetailUpdater updater;
    public final String url;

    public PhoneClickListener(DetailUpdater updater, String url) {
        this.updater = updater;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        try {
            AppUtils.vibrate2();
            // url is the tel: URI built by DetailUpdater, and any exception here is caught and
            // ignored.
            Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
            updater.resultListener.loader.fragment.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
