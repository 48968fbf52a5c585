/*
 * Carries the InventoryRunnable into ConsumeTask.onPostExecute, which casts any consume callback
 * to this type.
 */
package app.billing;

public class ConsumeListenerAdapter implements PurchaseManager.ConsumeCallback {
    public final InventoryRunnable inventoryRunnable;

    public ConsumeListenerAdapter(InventoryRunnable inventoryRunnable) {
        this.inventoryRunnable = inventoryRunnable;
    }
}
