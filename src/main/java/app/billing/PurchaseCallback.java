package app.billing;

import java.util.List;

/**
 * Consume listener that holds the consume adapter to pass results to. Consumed purchases leave
 * the inventory, and the inventory check runs again on what is left.
 */
public class PurchaseCallback implements BillingHelper.Listener, BillingHelper.ConsumeListener {
    public final ConsumeListenerAdapter target;

    public PurchaseCallback(ConsumeListenerAdapter target) {
        this.target = target;
    }

    public void onConsumeFinished(List purchases, List results) {
        boolean consumed = false;
        for (int i = 0; i < purchases.size(); i++) {
            if (((BillingResult) results.get(i)).isSuccess()) {
                target.inventoryRunnable.inventory.skuMap.remove(((PurchaseInfo) purchases.get(i)).productId);
                consumed = true;
            }
        }
        // Without a successful consume the same purchases would be handed over again.
        if (consumed) {
            target.inventoryRunnable.run();
        }
    }
}
