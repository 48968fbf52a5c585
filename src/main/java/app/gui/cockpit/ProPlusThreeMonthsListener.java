/*
 * Starts the three-month subscription purchase from the premium fragment's activity, after
 * clearing startup hooks and setting proMode, and reports to the fragment's purchaseListener.
 */
package app.gui.cockpit;

import android.content.Context;
import android.view.View;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.PremiumFragment;

import app.billing.PurchaseManager;

public class ProPlusThreeMonthsListener implements View.OnClickListener {
	final public PremiumFragment fragment;
	
	public ProPlusThreeMonthsListener(PremiumFragment fragment) {
		this.fragment=fragment;
	}

	@Override
	public void onClick(View v) {
		PoibaseApp.clearStartupHooks();
		PoibaseApp.proMode=true;
		PurchaseManager.launchSubscription((Context)(fragment.getActivity()), "proplus_eu_3months", fragment.purchaseListener);
	}

}
