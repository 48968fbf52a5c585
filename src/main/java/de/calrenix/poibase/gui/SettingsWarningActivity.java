package de.calrenix.poibase.gui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import c.j.a.i_2;
import c.j.a.r;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import poi.cache.CacheManager;
import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.SettingsListFragment;

/**
 * Shows SettingsListFragment in the options layout and reloads the settings.
 */
public class SettingsWarningActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.options_details_activity);

        // Gets the fragment manager and adds the settings fragment to R.id.list_fragment in one
        // committed transaction.
        i_2 fragmentManager = o();
        SettingsListFragment settingsFragment = new SettingsListFragment();
        r fragmentTransaction = fragmentManager.a();
        // add a fragment
        fragmentTransaction.a(R.id.list_fragment, settingsFragment);
        // commit changes
        fragmentTransaction.a();

        // Loads the settings after the transaction is committed.
        PoibaseApp.instance.getSettings().load();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unhooks the POI cache listener and releases the map layer cache while the screen is not
        // visible.
        PoibaseApp.instance.getPoiCache().setListener(null);
        CacheManager.mapLayerCache.release();
    }

    @Override
    public void b(Fragment f) {
    }

}
