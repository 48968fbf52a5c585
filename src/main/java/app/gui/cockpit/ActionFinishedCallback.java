/*
 * Posts a refresh of the owning options fragment, with its bundle, once a single-choice setting
 * dialog from the price list is confirmed.
 */
package app.gui.cockpit;

import app.settings.ui.SingleChoiceSetting;

public class ActionFinishedCallback implements SingleChoiceSetting.ConfirmCallback
{
    public final PriceItemClickListener outer;

    public ActionFinishedCallback(PriceItemClickListener outer)
    {
        this.outer = outer;
    }

    @Override
    public void onConfirm()
    {
        OptionsFragment.postRefresh(outer.fragment,outer.bundle);
    }
}
