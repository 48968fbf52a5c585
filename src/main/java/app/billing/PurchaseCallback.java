package app.billing;

/**
 * Billing listener that holds the consume adapter to pass results to.
 */
public class PurchaseCallback implements BillingHelper.Listener {
    public final PurchaseManager.ConsumeListenerAdapter target;

    public PurchaseCallback(PurchaseManager.ConsumeListenerAdapter target) {
        this.target = target;
    }
}
