/*
 * Bridges the helper's inventory result to InventoryRunnable, starting a new thread per result so
 * the server calls made there run off the calling thread.
 */
package app.billing;

public class ProductQueryHandler implements BillingHelper.BillingQueryListener {
    public final InventoryQueryListener queryListener;
    public final BillingHelper helper;

    public ProductQueryHandler(InventoryQueryListener queryListener, BillingHelper helper) {
        this.queryListener = queryListener;
        this.helper = helper;
    }

    public void onInventory(BillingResult result, Inventory inv) {
        Thread worker = new Thread(new InventoryRunnable(this, result, inv));
        worker.start();
    }
}
