/*
 * Runnable that refreshes PurchaseManager state, passing true; the given client is not kept.
 */
package app.poi.model;

import app.billing.PurchaseManager;

public class ApplyOptionTask implements Runnable
{
    public ApplyOptionTask(PoiServerClient parent)
    {

    }
    @Override
    public void run() {
        PurchaseManager.refreshState(true);
    }
}
