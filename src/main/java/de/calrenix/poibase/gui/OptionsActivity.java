/*
 * Shows the options layout on creation and then loads the app settings by passing this activity to
 * AppSettings.loadSettings.
 */
package de.calrenix.poibase.gui;

import android.os.Bundle;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.gui.cockpit.BaseActivity;
import app.settings.AppSettings;

public class OptionsActivity extends BaseActivity {
	
	/***********************************************************************************************
	 * public methods
	 **********************************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options_activity);

		AppSettings.loadSettings(this, true);
	}

}
