/*
 * Turns the row picked in the visual warning dialog into the two camera icon flags and refreshes
 * the list. Rows: 0 no icons, 1 stationary only, 2 mobile only, 3 both. This is the order
 * SettingsClickListener uses to preselect the row and getPrefSummary uses to describe it. Any
 * other value leaves both flags unchanged but still refreshes.
 */
package app.gui.cockpit;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicInteger;

import app.settings.AppSettings;

public class VisualWarningListener implements DialogInterface.OnClickListener {
    public final SettingsClickListener outer;
    public final AtomicInteger choice;

    public VisualWarningListener(SettingsClickListener settingsClickListener, AtomicInteger curChoice) {
        outer = settingsClickListener;
        choice = curChoice;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int myChoice = choice.get();
        if (myChoice == 0) {
            // Both flags are written with SET_AND_SAVE, so each setting is stored, not only
            // changed in memory.
            AppSettings.showMobileCamIcon.setEnabled(false, AppSettings.SaveMode.SET_AND_SAVE);
            AppSettings.showStationaryCamIcon.setEnabled(false, AppSettings.SaveMode.SET_AND_SAVE);

        } else if (myChoice == 1) {
            AppSettings.showMobileCamIcon.setEnabled(false, AppSettings.SaveMode.SET_AND_SAVE);
            AppSettings.showStationaryCamIcon.setEnabled(true, AppSettings.SaveMode.SET_AND_SAVE);

        }
        else if (myChoice == 2) {
            AppSettings.showMobileCamIcon.setEnabled(true, AppSettings.SaveMode.SET_AND_SAVE);
            AppSettings.showStationaryCamIcon.setEnabled(false, AppSettings.SaveMode.SET_AND_SAVE);

        }
        else if (myChoice == 3) {
            AppSettings.showMobileCamIcon.setEnabled(true, AppSettings.SaveMode.SET_AND_SAVE);
            AppSettings.showStationaryCamIcon.setEnabled(true, AppSettings.SaveMode.SET_AND_SAVE);

        }


        SettingsListFragment.refreshOnUiThread(outer.fragment,  outer.bundle);

    }
}
