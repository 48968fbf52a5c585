/*
 * Stores the slider's truck length divided by 100, so 1250 becomes 12.5, then saves routing
 * settings and refreshes the options list; the fin flag is not consulted.
 */
package app.gui.cockpit;

import app.settings.AppSettings;

public class TruckLengthListener implements OptionsFragment.SliderCallback {
	public final RouteOptionsItemListener listener;

	public TruckLengthListener(RouteOptionsItemListener l)
	{
		super();
		this.listener = l;
	}

	public void onValueSet(int value, boolean fin)
	{
		AppSettings.truckLength = (float) value / (float) 100.0;
		AppSettings.saveRoutingSettings(listener.fragment.getActivity());
		OptionsFragment.postRefresh(listener.fragment, listener.args);
	} //onValueSet
} //TruckLengthListener
