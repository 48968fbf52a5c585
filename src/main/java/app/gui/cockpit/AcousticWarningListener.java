package app.gui.cockpit;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicInteger;

import app.settings.AppSettings;

public class AcousticWarningListener implements DialogInterface.OnClickListener {
    public final SettingsClickListener outer;
    public final AtomicInteger choice;

    public AcousticWarningListener(SettingsClickListener settingsClickListener, AtomicInteger curChoice) {
        outer = settingsClickListener;
        choice = curChoice;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Rows: 0 none, 1 fixed only, 2 mobiles only, 3 both. Any other value leaves both flags
        // untouched but still refreshes.
        int myChoice = choice.get();
        if (myChoice == 0) {
            AppSettings.secondaryFlag8.setEnabled(false, AppSettings.SaveMode.SET_AND_SAVE);
            AppSettings.secondaryFlag16.setEnabled(false, AppSettings.SaveMode.SET_AND_SAVE);

        } else if (myChoice == 1) {
            AppSettings.secondaryFlag8.setEnabled(false, AppSettings.SaveMode.SET_AND_SAVE);
            AppSettings.secondaryFlag16.setEnabled(true, AppSettings.SaveMode.SET_AND_SAVE);

        }
        else if (myChoice == 2) {
            AppSettings.secondaryFlag8.setEnabled(true, AppSettings.SaveMode.SET_AND_SAVE);
            AppSettings.secondaryFlag16.setEnabled(false, AppSettings.SaveMode.SET_AND_SAVE);

        }
        else if (myChoice == 3) {
            AppSettings.secondaryFlag8.setEnabled(true, AppSettings.SaveMode.SET_AND_SAVE);
            AppSettings.secondaryFlag16.setEnabled(true, AppSettings.SaveMode.SET_AND_SAVE);

        }


        // Runs after both flags are set, so the summary sees the new pair.
        SettingsListFragment.refreshOnUiThread(outer.fragment, outer.bundle);

    }
}
