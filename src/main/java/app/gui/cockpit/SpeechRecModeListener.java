/*
 * Stores the speech recognition mode picked in the dialog (0 none up to 3 all) as a string
 * preference and refreshes the list. It then asks for the microphone permission when recognition
 * is on and RECORD_AUDIO is among the missing permissions. A null or empty list from
 * getMissingPermissions counts as nothing missing.
 */
package app.gui.cockpit;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.calrenix.poibase.app.PoibaseApp;

import app.settings.AppSettings;
import app.destinations.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SpeechRecModeListener implements DialogInterface.OnClickListener {
    public final SettingsClickListener outer;
    public final AtomicInteger choice;

    public SpeechRecModeListener(SettingsClickListener settingsClickListener, AtomicInteger curChoice) {
        outer = settingsClickListener;
        choice = curChoice;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppSettings.speechRecMode = choice.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("key_vote_speechrecmode", Integer.toString(AppSettings.speechRecMode));
        editor.apply();
        SettingsListFragment.refreshOnUiThread(outer.fragment, outer.bundle);

        // speech recognition needs the microphone permission
        ArrayList<String> list = AppUtils.getMissingPermissions((Context) outer.fragment.getActivity());
        // Mode 0 never asks for the permission, even if it is missing.
        if (AppSettings.speechRecMode != 0 && (list != null && list.size() > 0 && list.contains(Manifest.permission.RECORD_AUDIO))) {
            PoibaseApp.proMode = true;
            // The request code comes back to the activity's permission result callback and tells
            // this request apart from others.
            androidx.core.app.ActivityCompat.requestPermissions(outer.fragment.getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 44334);

        }


    }
}
