/*
 * Click handler that checks the app variant in a fixed order: version code six, then eight, then
 * camping-or-pro. It sets PoibaseApp.proMode and starts the matching product through
 * PurchaseManager, reporting to the fragment's purchaseListener. Version six launches a one-time
 * purchase; the others launch a subscription.
 */
package app.gui.cockpit;

import android.content.Context;
import android.view.View;

import app.billing.PurchaseManager;
import app.destinations.AppUtils;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.PremiumFragment;

public class PremiumPurchaseClickListener implements View.OnClickListener {
	final public PremiumFragment fragment;
	public PremiumPurchaseClickListener(PremiumFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public void onClick(View v) {
		// Only the first true check acts. When none holds, the click does nothing and proMode is
		// left unchanged.
		if (AppUtils.isVersionCodeSix()) {
			PoibaseApp.proMode = true;
			PurchaseManager.launchPurchase(fragment.getActivity(),
					"proplus_diesel_1years", fragment.purchaseListener);
		} else if (AppUtils.isVersionCodeEight()) {
			PoibaseApp.proMode = true;
			PurchaseManager.launchSubscription((Context) fragment.getActivity(),
					"proplus_tankschwein_1years", fragment.purchaseListener);
		} else if (AppUtils.isCampingOrProAllowed()) {
			PoibaseApp.proMode = true;
			PurchaseManager.launchSubscription((Context) fragment.getActivity(), "proplus_camping_1years", fragment.purchaseListener);
		}
	}
}
