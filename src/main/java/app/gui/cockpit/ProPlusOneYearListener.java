/*
 * Starts the one-year subscription purchase from the premium fragment's activity, after clearing
 * startup hooks and setting proMode, with the fragment's purchaseListener receiving the result.
 */
package app.gui.cockpit;

import android.view.View;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.PremiumFragment;

import app.billing.PurchaseManager;

public class ProPlusOneYearListener implements View.OnClickListener
{
    public final PremiumFragment fragment;

    public ProPlusOneYearListener(PremiumFragment premiumFragment)
    {
        this.fragment = premiumFragment;
    }

    @Override
    public void onClick(View view)
    {
        PoibaseApp.clearStartupHooks();
        PoibaseApp.proMode = true;
        PurchaseManager.launchSubscription(this.fragment.getActivity(), "proplus_eu_1years", this.fragment.purchaseListener);
    }
}
