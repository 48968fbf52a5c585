package app.billing;

/**
 * Billing listener that holds the consume adapter to pass results to.
 */
public class PurchaseCallback implements BillingHelper.Listener {
    public final ConsumeListenerAdapter target;

    public PurchaseCallback(ConsumeListenerAdapter target) {
        this.target = target;
    }
}
