/*
 * Confirm callback for single-choice settings opened from the route options list; on confirm it
 * only refreshes the list with the listener's fragment and arguments.
 */
package app.gui.cockpit;

import app.settings.ui.SingleChoiceSetting;

public class RouteOptionsCallback implements SingleChoiceSetting.ConfirmCallback {
	public final RouteOptionsItemListener listener;

	public RouteOptionsCallback(RouteOptionsItemListener l)
	{
		super();
		this.listener = l;
	}

	public void onConfirm()
	{
		OptionsFragment.postRefresh(listener.fragment, listener.args);
	} //onConfirm
} //RouteOptionsCallback
