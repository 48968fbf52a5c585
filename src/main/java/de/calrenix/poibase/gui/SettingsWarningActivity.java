/*
 * Hosts the settings list on the options-details layout. onCreate adds a SettingsListFragment to
 * the list_fragment container and then loads the app settings. onNewIntent replaces the stored
 * intent, so later getIntent calls see the newest one. On pause the screen releases the tiles held
 * by the POI updater and empties the map-layer cache, so that map data is not held while the
 * screen is not in the foreground.
 */
package de.calrenix.poibase.gui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import poi.cache.CacheManager;
import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.SettingsListFragment;
import app.settings.AppSettings;

public class SettingsWarningActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.options_details_activity);

        FragmentManager fragmentManager = getSupportFragmentManager();
        SettingsListFragment settingsFragment = new SettingsListFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // add a fragment
        fragmentTransaction.add(R.id.list_fragment, settingsFragment);
        // commit changes
        fragmentTransaction.commit();

        // commit only schedules the transaction, so the settings are loaded before the fragment's
        // views are created.
        AppSettings.loadSettings(this, true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        PoibaseApp.instance.getPoiUpdater().releaseTiles(null);
        CacheManager.mapLayerCache.clear();
    }

    @Override
    public void onAttachFragment(Fragment f) {
    }

}
