/*
 * Receives the billing setup outcome and starts the inventory query that feeds ProductQueryHandler
 * and then InventoryRunnable. After a successful setup it queries with the first argument true
 * when the server client reports online and the active network is connected, otherwise false. A
 * disposed, unfinished or busy helper gets no query. A failed setup resets
 * PurchaseManager.lastOfflineCheck, so the next checkOfflineConsumption call is not throttled, and
 * signals the callback with nulls.
 */
package app.billing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.billing.PurchaseManager.InventoryCallback;
import app.poi.model.PoiServerClient;

import de.calrenix.poibase.app.PoibaseApp;

public final class InventoryQueryListener implements BillingHelper2.SetupListener {
    public final Context context;
    public final InventoryCallback callback;

    public InventoryQueryListener(Context context, InventoryCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void onSetupSucceeded(BillingHelper helper) {
        // A null helper only clears the throttle timestamp; the callback is not called here.
        if(helper == null ) {
            PurchaseManager.lastOfflineCheck = 0;
            return;
        }
        ProductQueryHandler queryHandler = new ProductQueryHandler(this, helper);
        if (PoiServerClient.instance.isOnline()) {
            ConnectivityManager manager = ((ConnectivityManager) PoibaseApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo info = manager.getActiveNetworkInfo();
            boolean online = info != null && info.isConnected();
            if (online) {
                if (!helper.disposed && helper.setupDone) {
                    // checked and started under the helper's lock: two setups may end at once
                    synchronized (helper) {
                        if (!helper.busy) {
                            helper.queryInventoryAsync(true, null, queryHandler);
                        }
                    }
                }
                // Returning here keeps the online case from falling through to a second query with
                // false.
                return;
            }
        }

        if (!helper.disposed && helper.setupDone) {
            synchronized (helper) {
                if (!helper.busy) {
                    helper.queryInventoryAsync(false, null, queryHandler);
                }
            }
        }
    }

    public void onSetupFailed(BillingHelper helper) {
        PurchaseManager.lastOfflineCheck = 0;
        if (callback != null) {
            callback.onInventory(null, null);
        }
    }
}
