/*
 * Holds process-wide billing state in static fields, together with the entry points that use it.
 * refreshState applies server activations to feature toggles. checkOfflineConsumption, throttled
 * by lastOfflineCheck, starts the setup that leads through InventoryQueryListener to
 * InventoryRunnable, which calls back into hasActivePurchase, consumePurchases and the
 * EntitlementCache. launchPurchase and launchSubscription run setup and then the purchase flow,
 * reporting through PurchaseCallback.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.poi.model.OfflinePois;
import app.poi.model.PoiServerClient;
import app.settings.AppSettings;

import de.calrenix.poibase.app.PoibaseApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PurchaseManager {
    /**
     * Activation records from the server, matched by isSettingOn; null until setSettings or
     * refreshState assigns them.
     */
    public static app.poi.model.Credentials[] settings;
    /**
     * Set by refreshState once the server connection is confirmed; while it is true, refreshState
     * runs only when forced.
     */
    public static boolean offlineCheckRunning;
    public static app.poi.model.ProductInfo[] products;
    public static ProductInfo[] providers;
    /**
     * Milliseconds of the last started offline check. A value of 0 makes the next
     * checkOfflineConsumption call always run, and the failure paths in the billing classes set it
     * back to 0.
     */
    public static long lastOfflineCheck;
    /**
     * Read by hasActivePurchase; while it is true, the expired-license dialog is not shown.
     */
    public static boolean offlineDialogShown;
    /**
     * One order slot per ProductTier, written by the renew runnables and read through
     * getActiveOrderId.
     */
    public static EntitlementCache entitlements = new EntitlementCache();

    public static app.poi.model.Credentials[] setSettings(app.poi.model.Credentials[] settings) {
        PurchaseManager.settings = settings;
        return settings;
    }

    /**
     * Finds the first record whose username equals key and reports whether its password is exactly
     * "1"; a missing key or no records gives false.
     */
    public static boolean isSettingOn(String key) {
        if (settings == null) {
            return false;
        }
        for (app.poi.model.Credentials e : settings) {
            if (key.equals(e.username)) {
                return e.password.equals("1");
            }
        }
        return false;
    }

    public static void refreshState(boolean forceRefresh) {
        // Proceeds when forced or when no offline check is running; an unforced call during a
        // running check does nothing.
        if (!(forceRefresh || !offlineCheckRunning)) {
            return;
        }
        // Activations are fetched before the checks below, so every isSettingOn call sees this
        // result.
        PurchaseManager.settings = PoiServerClient.instance.fetchActivations();
        // This is an else-if chain: only the first matching setting changes a manual state, and
        // only the final else clears speedCamsToggle. dieselToggle is not cleared in this method.
        if(isSettingOn("516")) {
            PoibaseApp.instance.dieselToggle.setManualState(true);
            PoibaseApp.instance.sendLicenseInfoUpdate();
        }
        else if(isSettingOn("468") && (AppUtils.isVersionCodeThreeOrSeven() || AppUtils.isVersionCodeTwo())) {
            PoibaseApp.instance.speedCamsToggle.setManualState(true);
            PoibaseApp.instance.sendLicenseInfoUpdate();
        }
        else if(isSettingOn("471") && (AppUtils.hasOfflineCamping() || AppUtils.isVersionCodeFour())) {
            PoibaseApp.instance.speedCamsToggle.setManualState(true);
            PoibaseApp.instance.sendLicenseInfoUpdate();
        }
        else if(isSettingOn("474") && AppUtils.isVersionCodeSix()) {
            PoibaseApp.instance.speedCamsToggle.setManualState(true);
            PoibaseApp.instance.sendLicenseInfoUpdate();
        }
        else if(isSettingOn("538") && AppUtils.isVersionCodeEight()) {
            PoibaseApp.instance.speedCamsToggle.setManualState(true);
            PoibaseApp.instance.sendLicenseInfoUpdate();
        }
        else {
            PoibaseApp.instance.speedCamsToggle.setManualState(false);
        }
        // Independent of the chain above, this can only switch campingToggle on, not off.
        if(isSettingOn("462") && AppUtils.isVersionCodeTwo())
            PoibaseApp.instance.campingToggle.setRealState(true);

        // connectedOrReconnect is evaluated first, and the flag is raised only when the server is
        // reachable, so a call made while offline can be repeated.
        if (PoiServerClient.instance.connectedOrReconnect(false) && (!offlineCheckRunning || forceRefresh)) {
            offlineCheckRunning = true;
            PoibaseApp.instance.sendLicenseInfoUpdate();
            // send the license info once more after a short delay
            Thread worker = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                        PoibaseApp.instance.sendLicenseInfoUpdate();
                    } catch (Exception e) {
                    }
                }
            });
            worker.start();
        }
    }

    /**
     * Linear scan matching sku against each product id; it returns null for a null sku or when
     * nothing matches.
     */
    public static app.poi.model.ProductInfo findProduct(String sku) {
        if (sku != null) {
            for (app.poi.model.ProductInfo pi : products) {
                if (sku.equals(pi.id)) {
                    return pi;
                }
            }
        }
        return null;
    }

    /**
     * Adds per years to each SKU's purchase time and stops at the first expiration still in the
     * future, returning true. For example, a purchase 13 months old with per 1 expired a month
     * ago.
     */
    public static boolean hasActivePurchase(Context context, Inventory inv, ArrayList<String> productIds, int per) {
        Date serverTime;
        boolean found = false;
        boolean expired = false;
        for (String productId : productIds) {
            serverTime = new Date(inv.getSku(productId).purchaseTime);
            Calendar expiration = Calendar.getInstance();
            expiration.setTime(serverTime);
            expiration.add(Calendar.YEAR, per);
            if (expiration.before(Calendar.getInstance())) {
                expired = true;
            } else {
                found = true;
                break;
            }
        }
        // The dialog requires at least one expired SKU, not just no match, so an empty list
        // returns false without a dialog. The dialog is posted to the main thread because the
        // callers in InventoryRunnable run on a worker thread.
        if (!found && expired && !offlineDialogShown && (context instanceof Activity) && !AppSettings.tertiaryFlag262144.isSet()) {
            AppUtils.runOnMainThread(new ExpiredLicenseDialog(context));
        }
        return found;
    }

    /**
     * Ordinals index EntitlementCache.slots, so reordering the constants moves stored orders
     * between tiers; a new constant gets a slot automatically.
     */
    public enum ProductTier {
        PRO_MINUS,
        PRO_PLUS,
        PRO_PLUS_NAVI
    }

    public static class EntitlementCache {
        public OrderSlot[] slots = new OrderSlot[ProductTier.values().length];
        public class OrderSlot {
            public String orderId = null;
            public long timestamp = 0;
        }

        public EntitlementCache() {
            for(int i = 0; i < slots.length; ++i) {
                slots[i] = new OrderSlot();
            }
        }

        public void updateOrder(String orderId, ProductTier tier, long timestamp) {
            // Writes when the slot is empty, when the new id is null, or when the ids differ. An
            // identical id is a no-op and triggers no account sync, while a null id clears the
            // slot and still syncs.
            if(slots[tier.ordinal()].orderId == null || orderId == null || (slots[tier.ordinal()].orderId.compareTo(orderId) != 0)) {
                slots[tier.ordinal()].orderId = orderId;
                slots[tier.ordinal()].timestamp = timestamp;
                PoibaseApp.instance.getServerClient().syncAccount();
            }
        }

        /**
         * Version two picks a slot by app state, so it can return null while other slots hold
         * orders. Other builds take the non-null order with the smallest timestamp: for example,
         * PRO_MINUS at 500 and PRO_PLUS at 300 gives the PRO_PLUS id.
         */
        public String getBestOrderId() {
            String defaultOrderId = null;
            long victim = Long.MAX_VALUE;
            if(AppUtils.isVersionCodeTwo()) {
                if(AppUtils.isPurchased()) {
                    defaultOrderId = slots[ProductTier.PRO_PLUS_NAVI.ordinal()].orderId;
                } else if(AppUtils.isOfflineAccess()) {
                    defaultOrderId = slots[ProductTier.PRO_PLUS.ordinal()].orderId;
                } else {
                    defaultOrderId = slots[ProductTier.PRO_MINUS.ordinal()].orderId;
                }
            } else {
                // pick the order that was placed first
                for(OrderSlot os : slots) {
                    String orderId = os.orderId;
                    // Strict less-than keeps the earlier slot on equal timestamps, and a timestamp
                    // of Long.MAX_VALUE can never be chosen.
                    if(orderId != null && os.timestamp < victim) {
                        defaultOrderId = orderId;
                        victim = os.timestamp;
                    }
                }
            }
            return defaultOrderId;
        }

    }
    /**
     * Every call in these classes passes null for both lists, so implementations can only treat it
     * as a completion signal.
     */
    public static interface InventoryCallback {
        void onInventory(List<PurchaseInfo> list, List<BillingResult> list2);
    }

    public static interface ConsumeCallback {
    }

    public static interface PurchaseCallback {
        void onResult(boolean z, PurchaseInfo purchaseInfo);
    }

    public static interface ShopListener {
        void onProductsLoaded(app.poi.model.ProductInfo[] products);
    }

    /**
     * An AsyncTask that registers purchases with the server in doInBackground. Then, on the main
     * thread in onPostExecute, it passes the registered ones to the helper's consume thread and
     * shows a toast.
     */
    public static class ConsumeTask extends AsyncTask {
        public ConsumeCallback callback;
        public Context context;
        public String message = "";
        /**
         * Set after the first successful purchase with plan 450, so flagged offline POIs are
         * deleted at most once per task.
         */
        public boolean hasNewProducts = false;

        public ConsumeTask() {
        }

        public Object doInBackground(Object[] args) {
            List<PurchaseInfo> queue = ((List[]) args)[0];
            List<PurchaseInfo> consumables = new ArrayList<>();
            for (PurchaseInfo purchase : queue) {
                String skuSuffix = PurchaseManager.getSkuSuffix(purchase);
                String plan = "";
                // The cockpit_eu_ test comes first because those ids also contain cockpit_; ids
                // with neither get an empty plan.
                if (purchase.productId.contains("cockpit_eu_")) {
                    plan = "450";
                } else if (purchase.productId.contains("cockpit_")) {
                    plan = "462";
                }
                // Only purchase state 0 is sent; other purchases are neither registered nor
                // consumed.
                if (purchase.purchaseState == 0) {
                    if (PoiServerClient.instance.buyProduct(plan, skuSuffix, purchase)) {
                        consumables.add(purchase);
                        if (!this.hasNewProducts && plan.compareToIgnoreCase("450") == 0) {
                            this.hasNewProducts = true;
                            OfflinePois.deleteFlaggedPois(PoibaseApp.instance.getApplicationContext());
                        }
                    } else {
                        if (PoiServerClient.instance.purchaseLog != null) {
                            this.message += PoiServerClient.instance.purchaseLog;
                        }
                        this.message += context.getString(R.string.str_poibaseshop_errbuy);
                        this.message += " " + purchase.productId + " " + purchase.orderId + " " + purchase.purchaseTime + " " + purchase.token + " / ";
                    }
                }
            }
            if (consumables.size() > 0) {
                PurchaseManager.setSettings(PoiServerClient.instance.fetchActivations());
            }
            return consumables;
        }

        public void onPostExecute(Object result) {
            List list = (List) result;
            if (callback != null) {
                // Only successfully registered purchases reach the consume step; failed ones are
                // left out of the list.
                ConsumeListenerAdapter adapter = (ConsumeListenerAdapter) callback;
                BillingHelper helper = adapter.inventoryRunnable.handler.helper;
                app.billing.PurchaseCallback finishedHandler = new app.billing.PurchaseCallback(adapter);
                // The helper checks run before the pending count is raised and the async flag is
                // set. The consume work then runs on a new thread, with a main-looper Handler for
                // posting its result back.
                helper.checkNotDisposed();
                helper.checkSetupDone("consume");
                helper.pendingOperations.incrementAndGet();
                Handler handler = new Handler(Looper.getMainLooper());
                helper.flagStartAsync("consume");
                new Thread(new app.billing.ConsumeTask(helper, list, handler, finishedHandler)).start();
            }
            // A failure message takes precedence over the redownload hint; duration 1 is
            // Toast.LENGTH_LONG.
            if (!message.equals("")) {
                Toast.makeText(context, message, 1).show();
            } else if (hasNewProducts) {
                Toast.makeText(PoibaseApp.instance.getApplicationContext(), R.string.new_datasource_redownload_all, 1).show();
            }
        }
    }

    /**
     * Returns the text after the last underscore, e.g. proplus_eu_2years gives 2years. No
     * underscore, an underscore only at index 0, or a null purchase gives an empty string.
     */
    public static String getSkuSuffix(PurchaseInfo purchase) {
        if (purchase != null) {
            int start = purchase.productId.lastIndexOf("_");
            if (start > 0) {
                return purchase.productId.substring(start + 1);
            }
        }
        return "";
    }

    public static String getActiveOrderId() {
       return entitlements.getBestOrderId();
    }

    /**
     * Wraps the list in an array because ConsumeTask reads its first argument. The task's
     * onPostExecute needs callback to be a ConsumeListenerAdapter whenever it is non-null.
     */
    public static void consumePurchases(List<PurchaseInfo> purchases, final ConsumeCallback callback, Context context) {
        final ConsumeTask task = new ConsumeTask();
        task.callback = callback;
        task.context = context;
        task.execute(new List[]{purchases});
    }

    /**
     * Subscription flow with type subs and request code 1002. A null or disposed helper returns
     * without calling back, and an exception from launchPurchaseFlow is only printed.
     */
    public static void launchSubscription(final Context context, final String sku, final PurchaseCallback callback) {
        BillingHelper2.startSetup(context, new BillingHelper2.SetupListener() {
            public void onSetupSucceeded(BillingHelper helper) {
                if(helper == null ) {
                    return;
                }
                if (helper.disposed) {
                    return;
                }
                String developerPayload = "{\"userId\":" + (PoiServerClient.instance.userId == null ? "" : PoiServerClient.instance.userId) + ", \"productId\":\"" + sku + "\"}";
                try {
                    helper.launchPurchaseFlow(context, sku, "subs", 1002, new BillingHelper.PurchaseFinishedListener() {
                        public void onPurchaseFinished(final BillingResult result, PurchaseInfo info) {
                            // Errors are written to the errorTxt view on the UI thread, and only
                            // when context is an Activity; the callback gets the outcome either
                            // way.
                            if (!result.isSuccess() && context != null && (context instanceof Activity)) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    public void run() {
                                        TextView errorTxt = (TextView) ((Activity) context).findViewById(R.id.errorTxt);
                                        if (errorTxt != null) {
                                            errorTxt.setText(context.getString(R.string.error) + " " + result.message);
                                        }
                                    }
                                });
                            }
                            if (callback != null) {
                                callback.onResult(result.isSuccess(), info);
                            }
                        }
                    }, developerPayload);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            public void onSetupFailed(BillingHelper helper) {
                if (callback != null) {
                    callback.onResult(false, null);
                }
            }
        });
    }

    /**
     * Same as launchSubscription but for one-time products, with type inapp and request code 1001,
     * and with a toast when the activity has no errorTxt view.
     */
    public static void launchPurchase(final Activity activity, final String sku, final PurchaseCallback callback) {
        BillingHelper2.startSetup(activity, new BillingHelper2.SetupListener() {
            public void onSetupSucceeded(BillingHelper helper) {
                if(helper == null ) {
                    return;
                }
                if (helper.disposed) {
                    return;
                }
                String developerPayload = "{\"userId\":" + (PoiServerClient.instance.userId == null ? "" : PoiServerClient.instance.userId) + ", \"productId\":\"" + sku + "\"}";
                try {
                    helper.launchPurchaseFlow(activity, sku, "inapp", 1001, new BillingHelper.PurchaseFinishedListener() {
                        public void onPurchaseFinished(final BillingResult result, PurchaseInfo info) {
                            if (!result.isSuccess() && activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        TextView errorTxt = (TextView) activity.findViewById(R.id.errorTxt);
                                        if (errorTxt != null) {
                                            errorTxt.setText(activity.getString(R.string.error) + " " + result.message);
                                        } else {
                                            Toast.makeText(activity, "mHelper.launchPurchaseFlow() failed -> " + result.message, 1).show();
                                        }
                                    }
                                });
                            }
                            if (callback != null) {
                                callback.onResult(result.isSuccess(), info);
                            }
                        }
                    }, developerPayload);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            public void onSetupFailed(BillingHelper helper) {
                if (callback != null) {
                    callback.onResult(false, null);
                }
            }
        });
    }

    /**
     * Starts the inventory check unless throttled. With offline access, a second call within
     * 1,200,000 ms, for example 300,000 ms later, gets only the null, null callback. The timestamp
     * is set before setup starts, so calls in that window are throttled as well.
     */
    public static void checkOfflineConsumption(Context context, InventoryCallback cb) {
        InventoryQueryListener queryListener = new InventoryQueryListener(context, cb);
        new StringBuilder("lastConsumeOfflineCheck: ").append(lastOfflineCheck).toString();
        // with offline access the check runs at most every 20 minutes
        if (!AppUtils.isOfflineAccess() || System.currentTimeMillis() - lastOfflineCheck >= 1200000) {
            lastOfflineCheck = System.currentTimeMillis();
            BillingHelper2.startSetup(context, queryListener);
        } else if (cb != null) {
            cb.onInventory(null, null);
        }
    }
}
