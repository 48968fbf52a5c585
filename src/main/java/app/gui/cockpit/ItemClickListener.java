/*
 * Handles taps on the rows of the options list. The tapped row's OptionItem is looked up in the
 * fragment's list adapter. The row is then sent to its own dialog setting, to its single-choice
 * setting or, when it has neither, to a hard-coded dialog chosen by its id. Every dialog gets the
 * fragment's activity as its context. The setting and slider dialogs receive a listener that holds
 * this instance, whose fragment and bundle fields are package-visible.
 */
package app.gui.cockpit;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.destinations.AppUtils;
import app.gui.cockpit.OptionsAdapter.OptionItem;
import app.settings.AppSettings;
import app.settings.range.CentsPerKmSetting;
import app.settings.range.DetourSecMaxSetting;
import app.settings.range.FactorDistancePenaltySetting;
import app.settings.range.LitresToFillRouteSetting;
import app.settings.range.RouteRadius;
import app.settings.ui.SettingsSliderDialog;

class ItemClickListener implements AdapterView.OnItemClickListener {
    final OptionsFragment fragment;
    final Bundle bundle;

    ItemClickListener(OptionsFragment fragment, Bundle args) {
        this.fragment = fragment;
        this.bundle = args;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {


        // The adapter item at position i must be an OptionItem, or the cast throws a
        // ClassCastException.
        OptionItem oi = (OptionItem) fragment.getListAdapter().getItem(i);

        // A row's dialogSetting takes precedence over its singleChoiceSetting, and both take
        // precedence over the id switch. Ids not listed in the switch do nothing.
        if (oi.dialogSetting != null) {
            oi.dialogSetting.showDialog(fragment.getActivity(), new RefreshAfterLoadListener(this));

        } else if (oi.singleChoiceSetting != null) {
            oi.singleChoiceSetting.showChoiceDialog(fragment.getActivity(), new RefreshAfterSyncListener(this));

        } else switch (oi.id) {

            case 1404:
                // The first slider setting goes to the constructor and further ones are appended
                // to the public sliders list. That gives one dialog with two sliders here and
                // three for 1407.
                SettingsSliderDialog ssd = new SettingsSliderDialog(RouteRadius.getInstance(), "Radius und maximaler Umweg");
                DetourSecMaxSetting dw = DetourSecMaxSetting.getInstance();
                ssd.sliders.add(dw);

                ssd.show(fragment.getActivity(), new RefreshAfterUpdateListener(this));

                break;

            //route calc factors to optimum
            case 1407:
                SettingsSliderDialog ssd1 = new SettingsSliderDialog(LitresToFillRouteSetting.getInstance(), "Parameter Optimum");
                ssd1.sliders.add(CentsPerKmSetting.getInstance());
                ssd1.sliders.add(FactorDistancePenaltySetting.getInstance());

                ssd1.show(fragment.getActivity(), new RefreshAfterResetListener(this));

                break;

            case 1413:
                // The four debug rows each show an on/off choice with index 0 preselected. Each
                // passes its matching AppSettings debug field and no callback.
                AppUtils.showSingleChoiceDialogNoView(fragment.getActivity(), "Zeige Tiles auf Karte", "AN", "AUS", 0, AppSettings.debugShowTiles, null);
                break;

            case 1414:
                AppUtils.showSingleChoiceDialogNoView(fragment.getActivity(), "POIs im Umkreis auf Route markieren", "AN", "AUS", 0, AppSettings.debugMarkPoiAreas, null);
                break;

            case 1415:
                AppUtils.showSingleChoiceDialogNoView(fragment.getActivity(), "Server-Ergebnis markieren", "AN", "AUS", 0, AppSettings.debugMarkServerResult, null);
                break;

            case 1416:
                AppUtils.showSingleChoiceDialogNoView(fragment.getActivity(), "Routenberechnungsergebnisse markieren", "AN", "AUS", 0, AppSettings.debugMarkRouteResults, null);
                break;
        }

    }
}
