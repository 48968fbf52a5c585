/*
 * Stores the slider's axle weight divided by 1000, so 11500 becomes 11.5, then saves routing
 * settings and refreshes the options list through the owning item listener.
 */
package app.gui.cockpit;

import app.settings.AppSettings;

public class AxleWeightListener implements OptionsFragment.SliderCallback {

	public final RouteOptionsItemListener listener;

	public AxleWeightListener(RouteOptionsItemListener l)
	{
		super();
		this.listener = l;
	}

	public void onValueSet(int value, boolean fin)
	{
		AppSettings.truckWeightPerAxle = (float) value / (float) 1000.0;
		AppSettings.saveRoutingSettings(listener.fragment.getActivity());
		OptionsFragment.postRefresh(listener.fragment, listener.args);
	} //onValueSet
} //AxleWeightListener
