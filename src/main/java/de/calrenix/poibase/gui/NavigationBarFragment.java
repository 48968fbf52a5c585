/*
 * Shows the bottom navigation bar and keeps it in step with the screen that hosts it. onAttach
 * stores the host activity. onCreateView inflates the bar, hides the search and more buttons when
 * AppUtils.hasProOrLicense holds, and wires each remaining button to start its target activity
 * unless the host already is that activity. It then calls updateButtonState, which picks the
 * button for the host's screen group and shows it pressed and unclickable. The fragment lifecycle
 * runs onAttach before onCreateView, and this matters because both the listeners and
 * updateButtonState read the stored activity.
 */
package de.calrenix.poibase.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;

public class NavigationBarFragment extends Fragment {

    /**
     * Root of the inflated layout, assigned in onCreateView. updateButtonState reads its buttons
     * from this view, so it must only be called after onCreateView.
     */
    public View rootView;
    /**
     * Host activity stored by onAttach. It is used both by the instanceof checks and as the
     * context for every Intent.
     */
    public Activity activity;

    /**
     * Marks one button for the host. For example, a LoginActivity host falls in the options group,
     * so buttonOptions is shown pressed. A host that matches no group leaves every button
     * unchanged.
     */
    public void updateButtonState () {

        Button button = null;

        if (activity instanceof POIbaseMainActivity) {
            button = rootView.findViewById(R.id.buttonMap);
        }
        else if (activity instanceof SearchActivity || activity instanceof SearchResultActivity) {
            button = rootView.findViewById(R.id.buttonSearch);
        }
        else if (activity instanceof CockpitActivity) {
            button = rootView.findViewById(R.id.buttonCockpit);
        }
        else if (activity instanceof OptionsActivity || activity instanceof SettingsWarningActivity ||
                activity instanceof LoginActivity || activity instanceof UserCreateActivity ||
                activity instanceof OptionsDetailsActivity) {
            button = rootView.findViewById(R.id.buttonOptions);
        }
        else if (activity instanceof MoreActivity || activity instanceof ContactActivity ||
                activity instanceof LicenseActivity || activity instanceof PremiumActivity ||
                activity instanceof VersionActivity || activity instanceof PrivacyActivity) {

            // With pro or a license the More button is hidden, so screens in the More group
            // highlight Options instead.
            if (AppUtils.hasProOrLicense()) {
                button = rootView.findViewById(R.id.buttonOptions);
            } else {
                button = rootView.findViewById(R.id.buttonMore);
            }

        }

        // button stays null when no group matched. setClickable(false) stops the highlighted
        // button from reacting to taps on the screen it already shows.
        if (button != null) {
            button.setPressed(true);
            button.setClickable(false);
        }
    }

    @Override
    public void onAttach( Activity theActivity) {
        super.onAttach(theActivity);
        if (theActivity instanceof Activity) {
            activity = theActivity;
        } else {
            activity = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater theInflater, ViewGroup theContainer, Bundle theSavedInstance) {

        // Inflates with the container's layout params but without attaching, so the returned
        // view is the layout root.
        rootView = theInflater.inflate(R.layout.navigationbar_fragment, theContainer, false);

        final Button buttonMap = rootView.findViewById(R.id.buttonMap);

        buttonMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (activity instanceof POIbaseMainActivity) {
                    // Darstellung ist schon aktiv
                }
                else {
                    // The map and cockpit intents carry showApp=true. Shutdown hooks are cleared
                    // after the new activity has been started.
                    Intent intent = new Intent(activity, POIbaseMainActivity.class);
                    intent.putExtra("showApp", true);
                    startActivity(intent);
                    PoibaseApp.clearShutdownHooks();
                }

            }
        });

        final Button buttonSearch = rootView.findViewById(R.id.buttonSearch);

        // With pro or a license the search button is hidden and gets no listener.
        if (AppUtils.hasProOrLicense()) {
            // hasProOrLicense: keine Suche nutzbar
            buttonSearch.setVisibility(View.GONE);
        }
        else {
            buttonSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // SearchResultActivity.started picks the destination: when true, search
                    // returns to the result list, otherwise to the search form. For example, from
                    // CockpitActivity with started true, the button opens SearchResultActivity.
                    if (SearchResultActivity.started) {
                        if (activity instanceof SearchResultActivity) {
                            // Darstellung ist schon aktiv
                        } else {
                            Intent intent = new Intent(activity, SearchResultActivity.class);
                            startActivity(intent);
                            PoibaseApp.clearShutdownHooks();
                        }
                    }
                    else {
                        if (activity instanceof SearchActivity) {
                            // Darstellung ist schon aktiv
                        } else {
                            Intent intent = new Intent(activity, SearchActivity.class);
                            startActivity(intent);
                            PoibaseApp.clearShutdownHooks();
                        }
                    }
                }
            });
        }

        final Button buttonCockpit = rootView.findViewById(R.id.buttonCockpit);
        buttonCockpit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (activity instanceof CockpitActivity) {
                    // Darstellung ist schon aktiv
                }
                else {
                    Intent intent = new Intent(activity, CockpitActivity.class);
                    intent.putExtra("showApp", true);
                    startActivity(intent);
                    PoibaseApp.clearShutdownHooks();
                }

            }
        });
        final Button buttonOptionen = rootView.findViewById(R.id.buttonOptions);
        buttonOptionen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (activity instanceof OptionsActivity) {
                    // Darstellung ist schon aktiv
                }
                else {
                    Intent intent = new Intent(activity, OptionsActivity.class);
                    // PAGE=1 is added only in the pro or license case, which is also when the More
                    // button is hidden and Options stands in for it.
                    if (AppUtils.hasProOrLicense()) {
                        intent.putExtra("PAGE", 1);
                    }
                    startActivity(intent);
                }

            }
        });


        final Button buttonMore = rootView.findViewById(R.id.buttonMore);

        if (AppUtils.hasProOrLicense()) {
            buttonMore.setVisibility(View.GONE);
            // hat Pro Version
        }
        else {
            buttonMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (activity instanceof MoreActivity) {
                        // Darstellung ist schon aktiv
                    }
                    else {
                        Intent intent = new Intent(activity, MoreActivity.class);
                        startActivity(intent);
                        PoibaseApp.clearShutdownHooks();
                    }

                }
            });
        }

        // Runs last, after rootView is assigned and every listener is set, so the highlight is
        // applied before the view is returned.
        updateButtonState();

        return rootView;
    }
}
