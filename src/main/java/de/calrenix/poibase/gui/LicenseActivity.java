package de.calrenix.poibase.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import campingplus.poibase.de.R;

import app.gui.cockpit.BaseActivity;
import app.settings.AppSettings;

/**
 * Shows the licence terms. Only the accept button marks the licence as accepted; declining or
 * leaving the screen keeps it unaccepted, and the map screen then closes the app. Once accepted,
 * the screen only shows the text.
 */
public class LicenseActivity extends BaseActivity {

	/**
	 * Set by the map screen when it opens this screen, so that a second return without
	 * acceptance closes the app.
	 */
	public static boolean started = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_activity);

		Button accept = (Button) findViewById(R.id.license_accept);
		Button decline = (Button) findViewById(R.id.license_decline);

		// Once the licence is accepted, both buttons are hidden and get no listener, so leaving
		// the screen changes nothing.
		if (AppSettings.isLicenseAccepted()) {
			accept.setVisibility(View.GONE);
			decline.setVisibility(View.GONE);
			return;
		}

		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings.setLicenseAccepted(LicenseActivity.this, true);
				// This is cleared so the map screen does not take the next return as a second one
				// without acceptance.
				started = false;
				finish();
			}
		});

		decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining only leaves the screen. started keeps its value, so the map screen
				// treats this as a return without acceptance.
				finish();
			}
		});
	}
}
