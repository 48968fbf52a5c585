/*
 * Runnable that first checks offline consumption through PurchaseManager and, once the inventory
 * callback fires, syncs the account of the parent client. The purchase and SKU lists handed to the
 * callback are ignored; only the callback running triggers the sync.
 */
package app.poi.model;

import de.calrenix.poibase.app.PoibaseApp;

import app.billing.BillingResult;
import app.billing.PurchaseInfo;
import app.billing.PurchaseManager;

import java.util.List;

public class LoadDataOnlyTask implements Runnable
{
    public final PoiServerClient parent;

    public LoadDataOnlyTask(PoiServerClient parent)
    {
        this.parent = parent;
    }

    @Override
    public void run() {

        PurchaseManager.checkOfflineConsumption(PoibaseApp.instance, new PurchaseManager.InventoryCallback() {
            @Override
            public void onInventory(List<PurchaseInfo> purchases, List<BillingResult> skuDetails) {
                PoiServerClient.syncAccountFor(parent);
            }
        });
    }
}
