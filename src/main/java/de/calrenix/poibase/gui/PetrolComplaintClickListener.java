/*
 * Launches the in-app PetrolComplaint screen for the shown POI and hands it a station id cut from
 * the POI's external id.
 */
package de.calrenix.poibase.gui;

import android.content.Intent;
import android.view.View;

import app.destinations.AppUtils;

public class PetrolComplaintClickListener implements View.OnClickListener {
    public final DetailUpdater updater;

    public PetrolComplaintClickListener(DetailUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onClick(View view) {
        try {
            AppUtils.vibrate2();
            Intent intent = new Intent(updater.resultListener.loader.fragment.getActivity(), PetrolComplaint.class);
            // the station id is the part of the external id after the first '-'
            intent.putExtra("stationId", updater.resultListener.loader.fragment.poi.externalId.substring(updater.resultListener.loader.fragment.poi.externalId.indexOf(45) + 1));
            // With no '-' in the id, indexOf returns -1, so the substring starts at 0 and the
            // whole id is passed. A null id throws, which the catch swallows, so nothing opens.
            updater.resultListener.loader.fragment.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
