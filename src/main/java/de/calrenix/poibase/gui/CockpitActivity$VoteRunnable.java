/*
 * Decides, on the UI thread, whether to raise the vote prompt for a POI alert. It stops when there
 * is no bound service or last location, when the alert's category is on an active warner route, or
 * when the current route is for pedestrians. Once the POI is close relative to the speed, and the
 * prompt is hidden and the activity's poiId differs from the alert's, it stores the POI id and may
 * start voice listening. It then launches a VoteCheckRunnable thread and shows the layout.
 */
package de.calrenix.poibase.gui;

import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import campingplus.poibase.de.R;

import com.here.android.mpa.routing.RouteOptions;

import app.poi.core.model.Poi;
import app.settings.AppSettings;
import app.settings.PoiAlert;
import app.destinations.RouteManager;
import app.destinations.WarnerRouteManager;

public class CockpitActivity$VoteRunnable implements Runnable {
    public final CockpitActivity activity;
    public final PoiAlert alert;
    public final Poi poi;

    public CockpitActivity$VoteRunnable(CockpitActivity activity, PoiAlert poiAlert, Poi poi) {
        this.activity = activity;
        this.alert = poiAlert;
        this.poi = poi;
    }

    @Override
    public void run() {
        if (this.activity.serviceBinder == null) {
            return;
        }
        Location service = this.activity.serviceBinder.getLastLocation();

        if (service == null) {
            return;
        }

        if (!WarnerRouteManager.instance.isOnActiveRoute(alert.primaryCategoryId)) {
            if (RouteManager.currentRoute == null
                    || RouteManager.currentRoute.getRoute() == null
                    || RouteManager.currentRoute.getRoute().getRoutePlan() == null
                    || RouteManager.currentRoute.getRoute().getRoutePlan().getRouteOptions() == null
                    || RouteManager.currentRoute.getRoute().getRoutePlan().getRouteOptions().getTransportMode() != RouteOptions.TransportMode.PEDESTRIAN) {

                LinearLayout vl = this.activity.findViewById(R.id.vote_layout);
                String logString = "onShowVote: begin.."
                        + alert.nearestDistance + "/" + service.getSpeed() + "/" + vl.getVisibility() + "/" + (this.activity.poiId != alert.poiId);

                // The 0.1 keeps the ratio finite when stationary. Distance 50 at speed 10 gives
                // 50/10.1 ≈ 4.95, which is under 6, so the prompt opens; 100 at speed 10 gives
                // about 9.9, so it doesn't.
                if ((double) alert.nearestDistance / (0.1D + service.getSpeed()) < 6) {

                    if (vl.getVisibility() != View.VISIBLE && this.activity.poiId != alert.poiId) {
                        this.activity.poiId = alert.poiId;

                        if (!this.activity.listening) {
                            boolean timeLimited = this.poi != null && this.poi.isTimeLimited();

                            // Mode 3 listens for every POI, mode 2 only for time-limited ones and
                            // mode 1 only for the rest; a null poi counts as not time-limited.
                            if (AppSettings.speechRecMode == 3
                                    || (AppSettings.speechRecMode == 2 && timeLimited)
                                    || (AppSettings.speechRecMode == 1 && !timeLimited)) {
                                this.activity.startVoiceListening();
                            }
                        }

                        new Thread(new CockpitActivity$VoteRunnable$VoteCheckRunnable(this)).start();

                        vl.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

}
