/*
 * Handles the OK button of the Bluetooth mode dialog. It saves the choice the dialog wrote into
 * the shared AtomicInteger to the setting and to default shared preferences, refreshes the options
 * list, and then plays a test output. Which test plays depends on the fragment's loadingFlag and
 * two voice settings, and the flag is flipped at the end of every click.
 */
package app.gui.cockpit;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import campingplus.poibase.de.R;

import app.destinations.BackgroundLoader;
import app.settings.AppSettings;
import app.settings.WarningManager;

import de.calrenix.poibase.app.PoibaseApp;

import java.util.concurrent.atomic.AtomicInteger;

public class BluetoothModeClickListener implements DialogInterface.OnClickListener {

	public final OptionsItemClickListener2 listener;
	public final AtomicInteger selected;

	public BluetoothModeClickListener(OptionsItemClickListener2 l, AtomicInteger sel)
	{
		super();
		this.listener = l;
		this.selected = sel;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		PoibaseApp poibaseApp = PoibaseApp.instance;
		// The value comes from the selection holder; which only tells which button was pressed.
		AppSettings.bluetoothMode = selected.get();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(poibaseApp);
		sp
			.edit()
			.putInt("key_bluetooth_mode", AppSettings.bluetoothMode)
			.apply();
		// Only mode 0 passes -1 to BackgroundLoader.setRoute; other modes leave the route alone.
		if (AppSettings.bluetoothMode == 0) BackgroundLoader.setRoute(-1);
		OptionsFragment.postRefresh(listener.fragment, listener.bundle);

		// True only when loadingFlag is false and neither secondaryFlag134217728 nor forceTtsVoice
		// is enabled; then the plain test warning plays, otherwise the test sentence is spoken
		// through a new WarningManager's speech queue.
		boolean playPlainSound = (
			(listener.fragment.loadingFlag == false) &&
			(!AppSettings.secondaryFlag134217728.isEnabled()) &&
			(!AppSettings.forceTtsVoice.isEnabled())
		);
		if (playPlainSound == false) {
			WarningManager warningManager = new WarningManager();
			String testOutput = PoibaseApp.instance.getString(R.string.this_is_a_test_output);
			warningManager.speechQueue.speak(testOutput);
		} else {
			WarningManager.playTestWarning(0, (Boolean) null);
		}
		// Toggles loadingFlag, so the first condition above alternates on repeated clicks.
		listener.fragment.loadingFlag = (listener.fragment.loadingFlag == true) ? false : true;
	} //onClick
} //BluetoothModeClickListener
