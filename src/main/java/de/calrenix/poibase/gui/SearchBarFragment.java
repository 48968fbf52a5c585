/*
 * Shows the action bar of the search results screen. It inflates the bar into the container and
 * hands the view to the host activity through SearchBarListener, which onAttach casts and stores
 * before onCreateView runs. On every resume it reloads the routing settings. It then sets the
 * route-settings button background to match the active routing profile, so the icon shows the
 * current choice whenever the screen returns to the foreground.
 */
package de.calrenix.poibase.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.settings.AppSettings;

public class SearchBarFragment extends Fragment {
    public SearchBarListener listener;
    public View actionBarView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        actionBarView = inflater.inflate(R.layout.search_results_actionbar, container);
        listener.onSearchBarFragmentViewCreated(actionBarView);
        return actionBarView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (SearchBarListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSearchBarFragmentViewCreated");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Button settings = (Button) actionBarView.findViewById(R.id.routeSettings);
        // Settings are reloaded on each resume, so a profile saved since the last resume is
        // reflected in the icon.
        AppSettings.loadRoutingSettings(PoibaseApp.instance);
        // If the layout has no routeSettings button, the lookup yields null and the update is
        // skipped; a profile value outside 0–4 also leaves the current background unchanged.
        if (settings != null) {
            // routing profile: 0 car, 1 pedestrian, 2 bicycle, 3 truck, 4 camping
            switch (AppSettings.routingProfile) {
                case 0:
                    settings.setBackgroundResource(R.drawable.btn_route_set_car);
                    break;
                case 1:
                    // Pedestrian profile has two icons: the plain pedestrian one when
                    // avoid-public-transit is enabled, the pedestrian-with-transit one otherwise.
                    if (AppSettings.avoidPublicTransit.isEnabled())
                        settings.setBackgroundResource(R.drawable.btn_route_set_pedestrian);
                    else settings.setBackgroundResource(R.drawable.btn_route_set_ped_transit);
                    break;
                case 2:
                    settings.setBackgroundResource(R.drawable.btn_route_set_bicycle);
                    break;
                case 3:
                    settings.setBackgroundResource(R.drawable.btn_route_set_truck);
                    break;
                case 4:
                    settings.setBackgroundResource(R.drawable.btn_route_set_camping);
                    break;
            }
        }
    }

    public interface SearchBarListener {
        public void onSearchBarFragmentViewCreated(View actionBarView);
    }
}
