/*
 * Slider-dialog OK listener that posts a refresh of the price list's fragment with its bundle once
 * a dialog setting is confirmed.
 */
package app.gui.cockpit;

import app.settings.ui.SettingsSliderDialog;

public class RouteFinishedCallback implements SettingsSliderDialog.OkListener
{
    public final PriceItemClickListener outer;

    public RouteFinishedCallback(PriceItemClickListener outer)
    {
        this.outer = outer;
    }

    @Override
    public void onOk()
    {
        OptionsFragment.postRefresh(outer.fragment,outer.bundle);
    }
}
