/*
 * Does the server registration for orders found by the first proplus chain in InventoryRunnable,
 * with the same steps as OrderRenewAltRunnable. An empty slot for the tier means the order is only
 * recorded locally, after clearing the offline-check throttle, and no callback follows. A filled
 * slot leads to a preference comparison: an order id other than the stored one is sent to the
 * server. A successful call stores the id and updates the slot, so a failed call is tried again on
 * a later run.
 */
package app.billing;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.billing.PurchaseManager.ProductTier;
import app.destinations.AppUtils;
import app.poi.model.PoiServerClient;

public class OrderRenewRunnable implements Runnable {
    public final InventoryRunnable inventoryRunnable;
    public final ProductTier tier;
    public final PurchaseInfo purchase;

    public OrderRenewRunnable(InventoryRunnable inventoryRunnable, ProductTier tier, PurchaseInfo purchase) {
        this.inventoryRunnable = inventoryRunnable;
        this.tier = tier;
        this.purchase = purchase;
    }

    public void run() {
        if (PurchaseManager.entitlements.slots[tier.ordinal()].orderId == null) {
            PurchaseManager.lastOfflineCheck = 0;
            PurchaseManager.entitlements.updateOrder(purchase.orderId, tier, purchase.purchaseTime);
        } else {
            new StringBuilder("old Order ID not null, continue..").append(purchase.orderId).toString();
            InventoryQueryListener queryListener = inventoryRunnable.handler.queryListener;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(queryListener.context);
            // Equal ids mean this order was already registered, so only the callback runs.
            if (prefs.getString("cockpitmode_last_qid", "").compareTo(purchase.orderId) != 0) {
                String message = "";
                String skuSuffix = PurchaseManager.getSkuSuffix(purchase);
                message = "NEW orderID for subscription, renew on Server NOW!!!!! (" + skuSuffix + ")";
                String plan = tier == ProductTier.PRO_PLUS_NAVI ? "515" : AppUtils.isVersionCodeSix() ? "475" : AppUtils.isVersionCodeEight() ? "537" : (!AppUtils.hasOfflineCamping() && !AppUtils.isVersionCodeFour()) ? "467" : "470";
                // updateOrder is reached only after a successful server call, and it syncs the
                // account only when the id differs from the slot.
                if (PoiServerClient.instance.buyProduct(plan, skuSuffix, purchase)) {
                    prefs.edit().putString("cockpitmode_last_qid", purchase.orderId).apply();
                    PurchaseManager.entitlements.updateOrder(purchase.orderId, tier, purchase.purchaseTime);
                }
                if (queryListener.callback != null) {
                    queryListener.callback.onInventory(null, null);
                    return;
                }
                return;
            }
            if (queryListener.callback != null) {
                queryListener.callback.onInventory(null, null);
            }
        }
    }
}
