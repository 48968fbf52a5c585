/*
 * Handles the OK button of the trailer-count dialog. It copies the index the dialog stored in the
 * shared holder (0, 1 or 2, matching the listed labels) into the setting, saves routing settings
 * and refreshes the list.
 */
package app.gui.cockpit;

import android.content.DialogInterface;

import app.settings.AppSettings;

import java.util.concurrent.atomic.AtomicInteger;

public class TrailerCountListener implements DialogInterface.OnClickListener {
	public final RouteOptionsItemListener listener;
	public final AtomicInteger selected;

	public TrailerCountListener(RouteOptionsItemListener l, AtomicInteger s)
	{
		super();
		this.listener = l;
		this.selected = s;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		AppSettings.truckTrailerCount = selected.get();
		AppSettings.saveRoutingSettings(listener.fragment.getActivity());
		OptionsFragment.postRefresh(listener.fragment, listener.args);
	} //onClick
} //TrailerCountListener
