/*
 * Click handler for a premium fragment's button: it clears PoibaseApp's startup hooks, sets the
 * global proMode flag, then launches the "cockpit_endless" subscription flow and reports back
 * through the fragment's purchaseListener.
 */
package app.gui.cockpit;

import android.view.View;

import app.billing.PurchaseManager;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.PremiumFragment;

public class EndlessCockpitClickListener implements View.OnClickListener {
    public final PremiumFragment fragment;

    public EndlessCockpitClickListener(PremiumFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        PoibaseApp.clearStartupHooks();
        PoibaseApp.proMode = true;
        PurchaseManager.launchSubscription(this.fragment.getActivity(), "cockpit_endless", this.fragment.purchaseListener);
    }
}
