package de.calrenix.poibase.gui;

import android.os.Bundle;

import campingplus.poibase.de.R;

import app.gui.cockpit.BaseActivity;

/**
 * Hosts the More page (MoreFragment) above the navigation bar.
 */
public class MoreActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_activity);
	}

	/**
	 * Shows or hides the loading dialog while a request of the page runs; callable from any
	 * thread.
	 */
	public void setLoading(boolean loading) {
		// This uses the inherited progress dialog: true shows it and false hides it.
		toggleProgressDialog(loading);
	}
}
