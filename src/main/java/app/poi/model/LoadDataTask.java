/*
 * Runnable that checks offline consumption through PurchaseManager and, from the inventory
 * callback, syncs the parent client's account and then releases the billing helper; the purchase
 * and SKU lists are ignored.
 */
package app.poi.model;

import de.calrenix.poibase.app.PoibaseApp;

import app.billing.BillingHelper2;
import app.billing.BillingResult;
import app.billing.PurchaseInfo;
import app.billing.PurchaseManager;

import java.util.List;

public class LoadDataTask implements Runnable
{
    public final PoiServerClient parent;

    public LoadDataTask(PoiServerClient parent)
    {
        this.parent = parent;
    }

    @Override
    public void run() {

        PurchaseManager.checkOfflineConsumption(PoibaseApp.instance, new PurchaseManager.InventoryCallback() {
            @Override
            public void onInventory(List<PurchaseInfo> purchases, List<BillingResult> skuDetails) {
                PoiServerClient.syncAccountFor(parent);
                // Release runs only after syncAccountFor has returned, inside the same callback.
                BillingHelper2.release(PoibaseApp.instance);
            }
        });
    }
}
