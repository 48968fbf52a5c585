/*
 * Stores the slider's total weight divided by 1000, so 7500 becomes 7.5, then saves routing
 * settings and refreshes the options list on every call, whatever fin is.
 */
package app.gui.cockpit;

import app.settings.AppSettings;

public class TruckWeightListener implements OptionsFragment.SliderCallback {

	public final RouteOptionsItemListener listener;

	public TruckWeightListener(RouteOptionsItemListener l)
	{
		super();
		this.listener = l;
	}

	public void onValueSet(int value, boolean fin)
	{
		AppSettings.truckWeightLimit = (float) value / (float) 1000.0;
		AppSettings.saveRoutingSettings(listener.fragment.getActivity());
		OptionsFragment.postRefresh(listener.fragment, listener.args);
	} //onValueSet
} //TruckWeightListener
