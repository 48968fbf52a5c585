/*
 * Opens the POI's website through a VIEW intent when its row is clicked.
 */
package de.calrenix.poibase.gui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.destinations.AppUtils;

public class WebsiteClickListener implements View.OnClickListener {
    public final DetailUpdater updater;
    public final String url;

    public WebsiteClickListener(DetailUpdater updater, String url) {
        this.updater = updater;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        try {
            AppUtils.vibrate2();
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            updater.resultListener.loader.fragment.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
