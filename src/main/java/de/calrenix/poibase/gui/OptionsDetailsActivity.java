/*
 * Hosts an OptionsFragment for the detailed settings and carries two start requests from the
 * launching intent. onCreate turns the string extras startBackgroundSettings and
 * startDieselSettings into one-shot flags that the consume methods hand out once. It then adds the
 * fragment on first creation and loads the settings. onPause and onResume pass lifecycle calls on
 * to the shared MapEngine.
 */
package de.calrenix.poibase.gui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import campingplus.poibase.de.R;

import com.here.android.mpa.common.MapEngine;

import de.calrenix.poibase.app.PoibaseApp;

import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.OptionsFragment;
import app.settings.AppSettings;

public class OptionsDetailsActivity extends BaseActivity {

	public boolean startBackgroundSettings = false;
	public boolean startDieselSettings = false;
	
	/**
	 * Returns the flag and clears it, so a second call returns false until onCreate sets it again.
	 */
	public boolean consumeBackgroundSettingsFlag () {
		boolean result = startBackgroundSettings;
		startBackgroundSettings = false;
		return result;
	}

	public boolean consumeDieselSettingsFlag () {
		boolean result = startDieselSettings;
		startDieselSettings = false;
		return result;
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		
		String intentString = intent.getStringExtra("startBackgroundSettings");
		// Only the exact string "true" sets a flag. "TRUE", any other value or a missing extra
		// leaves it false.
		if ( intentString != null && intentString.compareTo("true") == 0 ) {
			startBackgroundSettings = true;
		} else {
			startBackgroundSettings = false;
		}

		intentString = intent.getStringExtra("startDieselSettings");
		if ( intentString != null && intentString.compareTo("true") == 0 ) {
			startDieselSettings = true;
		} else {
			startDieselSettings = false;
		}

		setContentView(R.layout.options_details_activity);

	    if (savedInstanceState == null) {
	    FragmentManager manager = getSupportFragmentManager();
	    OptionsFragment fragment = new OptionsFragment();
	    FragmentTransaction trans = manager.beginTransaction();
	    // Adds the fragment on first creation only; after a config change it is restored.
	    trans.add(R.id.list_fragment, fragment);
	    trans.commit();
	    }

		AppSettings.loadSettings(this, true);

	}
	
    @Override
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Later intents replace what getIntent returns, but the flags are read only in onCreate,
    	// so they are not parsed again here.
    	setIntent(intent);
    }

    @Override
	public void onAttachFragment( Fragment theFragment)  {
	}

	@Override
	public void onPause() {
		super.onPause();
		
		int referenceCount = MapEngine.getInstance().getResourceReferenceCount();
		// The MapEngine is paused only while its resource reference count is above zero. onResume
		// resumes it without that check.
		if ( referenceCount > 0 ) {
			MapEngine.getInstance().onPause();
			String mapEngineText = "reference counter MapEngine: " + referenceCount;
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();

		MapEngine.getInstance().onResume();
		String mapEngineText = "reference counter MapEngine: " + MapEngine.getInstance().getResourceReferenceCount();
		
	}	

}
