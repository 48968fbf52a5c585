/*
 * Wraps the in-app billing service's binder interface in a stateful helper. setup binds the first
 * service that answers the bind action, checks API support and records whether subscriptions work;
 * the other operations need that setup to have completed and the helper not to be disposed.
 * Asynchronous work is serialized through a busy flag that flagStartAsync sets and
 * onConsumeFinished clears, so a purchase flow and an inventory query never overlap. A purchase
 * runs in two halves: launchPurchaseFlow stores the request code, item type and listener, and
 * handleActivityResult reads them back when the activity result arrives. Inventory queries page
 * through owned purchases, keep only those whose signature verifies, and can add SKU details; the
 * helper's own failures use negative codes beside the service's codes.
 */
package app.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import app.destinations.GeoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/**
 * Talks to Play's in-app billing service (API version 3) through its AIDL interface: binds the
 * service, queries owned purchases and SKU details, starts a purchase flow and consumes
 * purchases. Owned purchases count only when their signature verifies against publicKey.
 * BillingHelper2 holds the shared instance.
 */
public class BillingHelper {
    // response codes of the billing service
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // codes of this helper
    public static final int HELPER_REMOTE_EXCEPTION = -1001;
    public static final int HELPER_BAD_RESPONSE = -1002;
    public static final int HELPER_VERIFICATION_FAILED = -1003;
    public static final int HELPER_SEND_INTENT_FAILED = -1004;
    public static final int HELPER_USER_CANCELLED = -1005;
    public static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int HELPER_MISSING_TOKEN = -1007;
    public static final int HELPER_UNKNOWN_ERROR = -1008;
    public static final int HELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int HELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Item type strings passed to the service and stored in PurchaseInfo.type; consume accepts
     * only ITEM_TYPE_INAPP.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Intent action used to find the billing service; setup binds whichever resolved service comes
     * first.
     */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Every service call passes this version, and setup fails when the service does not support it
     * for in-app items.
     */
    public static final int API_VERSION = 3;

    /**
     * Keys read from and written to the service's Bundles and the purchase activity's result
     * Intent.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    /**
     * Called on the main thread by queryInventoryAsync; inv is null whenever the result is not OK.
     */
    public interface BillingQueryListener {
        void onInventory(BillingResult result, Inventory inv);
    }

    /**
     * info is null on every failure except a signature failure, where the parsed purchase is
     * passed along.
     */
    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, PurchaseInfo info);
    }

    public interface ConsumeListener {
        void onConsumeFinished(List purchases, List results);
    }

    /**
     * Marker for objects that take billing results.
     */
    public interface Listener {
    }

    /**
     * Read by checkNotDisposed, the service connection callback and the inventory worker thread,
     * which is why it is volatile.
     */
    public volatile boolean disposed = false;
    /** Set once setup succeeded; cleared by BillingHelper2.release. */
    public volatile boolean setupComplete = false;
    /** Set once setup succeeded; stays set. */
    public volatile boolean setupDone = false;
    /** An asynchronous operation runs (busyOperation names it). */
    public volatile boolean busy = false;
    /**
     * Name of the running async operation, shown in the exception flagStartAsync throws on
     * overlap; empty when idle.
     */
    public String busyOperation = "";
    /**
     * Set by setup from the second isBillingSupported check; it gates subscription purchases and
     * the subscription half of queryInventorySync.
     */
    public boolean subscriptionsSupported = false;

    /** Operations still running; the helper is not torn down while this is above 0. */
    public AtomicInteger pendingOps = new AtomicInteger(0);
    /** The same counter, under the name PurchaseManager uses. */
    public AtomicInteger pendingOperations = pendingOps;

    /**
     * Used for the package name sent with every call, for the service lookup and for binding.
     */
    public Context context;
    /**
     * Handed by verifyPurchase to GeoUtils.verifySignature together with each purchase's data and
     * signature.
     */
    public String publicKey;
    /**
     * Null until the service connects and again after it disconnects; every query, purchase and
     * consume goes through it.
     */
    public IInAppBillingService billingService;
    public ServiceConnection serviceConnection;

    /** The listener of the purchase flow that waits for its activity result. */
    public PurchaseFinishedListener pendingCheck;
    /**
     * Request code of the purchase flow; it stays 0 until the first launchPurchaseFlow stores one.
     */
    public int requestCode;
    /**
     * Item type of the running flow, given to the PurchaseInfo built from its result.
     */
    public String purchasingItemType;

    public BillingHelper(Context context, String publicKey) {
        // Keeps the application context whenever getApplicationContext returns one, so the helper
        // holds that rather than the caller's context; otherwise the given context is used.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.publicKey = publicKey;
    }

    /**
     * Binds the billing service and checks that it supports API version 3; the listener gets
     * the outcome.
     */
    public void setup(final OnSetupFinishedListener listener) {
        // Disposal is checked first, then an earlier successful setup makes a second call throw;
        // after a failed setup setupComplete is still false, so setup may be called again.
        checkNotDisposed();
        if (setupComplete) {
            throw new IllegalStateException("Billing helper is already set up.");
        }

        // Android delivers these callbacks on the main thread after bindService succeeds; the
        // setup result is reported from here, not when setup returns.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is dropped; setupComplete and setupDone are left as
                // they are.
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after disposal is ignored and the listener is not
                // told.
                if (disposed) {
                    return;
                }
                // asInterface turns the raw binder into the typed AIDL proxy.
                billingService = IInAppBillingService.Stub.asInterface(service);
                if (billingService == null) {
                    if (listener != null) {
                        listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    }
                    return;
                }
                String packageName = context.getPackageName();
                try {
                    // In-app support is required: any non-OK code here ends setup with that code
                    // and leaves setupComplete false.
                    int response = billingService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        subscriptionsSupported = false;
                        if (listener != null) {
                            listener.onSetupFinished(new BillingResult(response, "Error checking for billing v3 support."));
                        }
                        return;
                    }
                    // Subscription support is optional: a non-OK code only leaves
                    // subscriptionsSupported false while setup still succeeds.
                    response = billingService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
                    subscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
                    // Both flags are set before the listener runs, so the listener may start
                    // queries right away.
                    setupComplete = true;
                    setupDone = true;
                } catch (RemoteException e) {
                    if (listener != null) {
                        listener.onSetupFinished(new BillingResult(HELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    }
                    return;
                }
                if (listener != null) {
                    listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        // Several packages may answer the action; the first match is used and pinned as an
        // explicit component.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services != null && !services.isEmpty()) {
            ServiceInfo si = services.get(0).serviceInfo;
            serviceIntent.setComponent(new ComponentName(si.packageName, si.name));
            // After a successful bind the result comes later through onServiceConnected; a failed
            // bind or no matching service is reported at once as BILLING_UNAVAILABLE.
            if (context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                return;
            }
        }
        if (listener != null) {
            listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Called first by setup, the purchase flow, the queries and consume, so a disposed helper
     * fails at once with IllegalStateException.
     */
    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("Billing helper was disposed of, so it cannot be used.");
        }
    }

    /**
     * Tests setupComplete, not setupDone, so operations stop once setupComplete is cleared even
     * though setupDone stays set.
     */
    public void checkSetupDone(String operation) {
        if (!setupComplete) {
            throw new IllegalStateException("Billing helper is not set up. Can't perform operation: " + operation);
        }
    }

    public void flagStartAsync(String operation) {
        // Test and set happen under the same lock, so two threads cannot both pass the busy test;
        // the second gets IllegalStateException naming the running operation.
        synchronized (this) {
            if (busy) {
                throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + busyOperation + ") is in progress.");
            }
            busyOperation = operation;
            busy = true;
        }
    }

    /**
     * Ends the running asynchronous operation (a consume, a query or a purchase flow).
     */
    public void onConsumeFinished() {
        // Every path that set busy through flagStartAsync has to reach this, error paths included,
        // or the next async call throws.
        synchronized (this) {
            busyOperation = "";
            busy = false;
        }
    }

    /**
     * Starts the purchase of sku; the result comes back through the activity's
     * onActivityResult to handleActivityResult, which calls the listener.
     */
    public void launchPurchaseFlow(Context ctx, String sku, String itemType, int requestCode, PurchaseFinishedListener listener, String extraData) {
        // The result is delivered to this activity, so the context must be an Activity; any other
        // Context throws ClassCastException here before any state changes.
        Activity activity = (Activity) ctx;
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // Busy is set before the subscription check, so each early return below clears it again
        // with onConsumeFinished.
        flagStartAsync("launchPurchaseFlow");

        if (itemType.equals(ITEM_TYPE_SUBS) && !subscriptionsSupported) {
            onConsumeFinished();
            if (listener != null) {
                listener.onPurchaseFinished(new BillingResult(HELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            }
            return;
        }

        try {
            Bundle buyIntentBundle = billingService.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                onConsumeFinished();
                if (listener != null) {
                    listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                }
                return;
            }
            // On success busy stays set until handleActivityResult runs for this request code.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // These three fields are stored before the activity starts because
            // handleActivityResult reads them when the result arrives.
            this.requestCode = requestCode;
            this.pendingCheck = listener;
            this.purchasingItemType = itemType;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            onConsumeFinished();
            if (listener != null) {
                listener.onPurchaseFinished(new BillingResult(HELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
            }
        } catch (RemoteException e) {
            onConsumeFinished();
            if (listener != null) {
                listener.onPurchaseFinished(new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
            }
        }
    }

    /**
     * Takes the activity result of a purchase flow. Returns false when the request code is not
     * the one of the running flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are left to the caller, and no other check runs for
        // them.
        if (requestCode != this.requestCode) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The flow is over whatever the outcome, so busy is cleared before any listener call and a
        // listener may start the next operation.
        onConsumeFinished();

        // pendingCheck is taken and cleared at once, so the listener of this flow is called at
        // most once.
        PurchaseFinishedListener listener = pendingCheck;
        pendingCheck = null;

        if (data == null) {
            if (listener != null) {
                listener.onPurchaseFinished(new BillingResult(HELPER_BAD_RESPONSE, "Null data in billing activity result."), null);
            }
            return true;
        }

        // A result Intent without extras gives a null Bundle, which getResponseCodeFromBundle
        // reads as OK.
        int responseCode = getResponseCodeFromBundle(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Four outcomes: success carrying data, an OK activity result with a service error code,
        // cancellation, and any other result code.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                if (listener != null) {
                    listener.onPurchaseFinished(new BillingResult(HELPER_UNKNOWN_ERROR, "Billing returned null purchase data or signature."), null);
                }
                return true;
            }
            PurchaseInfo purchase;
            try {
                // Parsing comes before verification so that a verification failure can name the
                // product and hand over the purchase.
                purchase = new PurchaseInfo(purchasingItemType, purchaseData, dataSignature);
            } catch (JSONException e) {
                if (listener != null) {
                    listener.onPurchaseFinished(new BillingResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                }
                return true;
            }
            // The listener gets the parsed purchase even when its signature fails, with
            // HELPER_VERIFICATION_FAILED, so it must check the code before granting anything.
            if (!verifyPurchase(purchaseData, dataSignature)) {
                if (listener != null) {
                    listener.onPurchaseFinished(new BillingResult(HELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.productId), purchase);
                }
                return true;
            }
            if (listener != null) {
                listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The service code is passed through unchanged, e.g. 7 for an item that is already
            // owned.
            if (listener != null) {
                listener.onPurchaseFinished(new BillingResult(responseCode, "Problem purchasing item."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (listener != null) {
                listener.onPurchaseFinished(new BillingResult(HELPER_USER_CANCELLED, "User canceled."), null);
            }
        } else {
            if (listener != null) {
                listener.onPurchaseFinished(new BillingResult(HELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
            }
        }
        return true;
    }

    /**
     * Same as queryInventoryAsync.
     */
    public void queryInventory(boolean querySkuDetails, List moreSkus, BillingQueryListener listener) {
        queryInventoryAsync(querySkuDetails, moreSkus, listener);
    }

    /**
     * Reads the owned purchases (and with querySkuDetails the details of the owned and the given
     * SKUs) on a worker thread; the listener is called on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List moreSkus, final BillingQueryListener listener) {
        // The Handler is bound to the main looper, so the listener runs on the main thread
        // whichever thread called this.
        final Handler handler = new Handler(Looper.getMainLooper());
        // These checks and flagStartAsync throw on the calling thread before any worker starts.
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        pendingOps.incrementAndGet();
        new Thread(new Runnable() {
            public void run() {
                BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    // Unchecked cast: moreSkus is expected to hold Strings.
                    inv = queryInventorySync(querySkuDetails, (List<String>) moreSkus);
                } catch (BillingResultException ex) {
                    result = ex.result;
                }
                // Busy is cleared and the count dropped before the listener is posted, so the
                // listener may start another query.
                onConsumeFinished();
                pendingOps.decrementAndGet();

                final BillingResult resultF = result;
                final Inventory invF = inv;
                // Once the helper is disposed the result is dropped and the listener never hears
                // back.
                if (!disposed && listener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onInventory(resultF, invF);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Blocking: the remote calls run on the calling thread. The order is in-app purchases, in-app
     * details, then, with subscriptions supported, subscription purchases and details; the first
     * non-OK code throws and the partial inventory is discarded, so a single purchase that fails
     * verification makes the whole refresh throw.
     */
    public Inventory queryInventorySync(boolean querySkuDetails, List<String> moreSkus) throws BillingResultException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        try {
            Inventory inv = new Inventory();
            int r = queryPurchases(inv, ITEM_TYPE_INAPP);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                throw new BillingResultException(r, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails) {
                r = querySkuDetails(ITEM_TYPE_INAPP, inv, moreSkus);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    throw new BillingResultException(r, "Error refreshing inventory (querying prices of items).");
                }
            }
            if (subscriptionsSupported) {
                r = queryPurchases(inv, ITEM_TYPE_SUBS);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    throw new BillingResultException(r, "Error refreshing inventory (querying owned subscriptions).");
                }
                if (querySkuDetails) {
                    r = querySkuDetails(ITEM_TYPE_SUBS, inv, moreSkus);
                    if (r != BILLING_RESPONSE_RESULT_OK) {
                        throw new BillingResultException(r, "Error refreshing inventory (querying prices of subscriptions).");
                    }
                }
            }
            return inv;
        } catch (RemoteException e) {
            // Remote and JSON failures become BillingResultException with helper codes, so callers
            // handle one exception type.
            throw new BillingResultException(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new BillingResultException(HELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * Adds the owned purchases of itemType whose signature verifies; any that does not verify
     * is left out and the answer is HELPER_VERIFICATION_FAILED.
     */
    public int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException {
        boolean verificationFailed = false;
        // Null asks for the first page; each answer may carry a token for the next one.
        String continueToken = null;
        do {
            Bundle ownedItems = billingService.getPurchases(API_VERSION, context.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A non-OK page ends the query with that code; purchases already added to inv stay
                // there.
                return response;
            }
            // All three lists must be present, otherwise the answer is HELPER_BAD_RESPONSE.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                return HELPER_BAD_RESPONSE;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The data and signature lists are paired by index: entry i of one belongs to entry i
            // of the other.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                if (verifyPurchase(purchaseData, signature)) {
                    PurchaseInfo purchase = new PurchaseInfo(itemType, purchaseData, signature);
                    // Keyed by productId, so a later purchase of the same product replaces an
                    // earlier one.
                    inv.skuMap.put(purchase.productId, purchase);
                } else {
                    // The loop goes on, so verified purchases still land in inv.
                    verificationFailed = true;
                }
            }
            // An empty or missing token ends the loop, since TextUtils.isEmpty treats null as
            // empty.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        return verificationFailed ? HELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Reads the details of the owned SKUs of itemType and of moreSkus into inv.
     */
    public int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // Starts from the SKUs of this type already in inv, so queryPurchases must run first for
        // owned items to be included; moreSkus are added without duplicates, e.g. owned [a] and
        // moreSkus [a, b] give [a, b].
        ArrayList<String> skuList = new ArrayList<String>(inv.getSkusOfType(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // With nothing to ask, the service is not called and the answer is OK.
        if (skuList.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = billingService.getSkuDetails(API_VERSION, context.getPackageName(), itemType, querySkus);

        // Without a details list the code decides: a non-OK code is returned as is, while an OK or
        // missing code becomes HELPER_BAD_RESPONSE.
        if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
            int response = getResponseCodeFromBundle(skuDetails);
            return response != BILLING_RESPONSE_RESULT_OK ? response : HELPER_BAD_RESPONSE;
        }
        for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            SkuDetails d = new SkuDetails(itemType, json);
            // Details go into purchaseMap keyed by product id, so a repeated id keeps the last
            // entry.
            inv.purchaseMap.put(d.getProductId(), d);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Consumes an owned in-app purchase; throws with the service's answer when that fails.
     */
    public void consume(PurchaseInfo purchase) throws BillingResultException {
        // Synchronous: the remote call runs on the calling thread and the busy flag is not
        // touched.
        checkNotDisposed();
        checkSetupDone("consume");

        // Only in-app items can be consumed; a subscription throws HELPER_INVALID_CONSUMPTION
        // before any remote call.
        if (!ITEM_TYPE_INAPP.equals(purchase.type)) {
            throw new BillingResultException(HELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.type + "' can't be consumed.");
        }
        String token = purchase.token;
        String sku = purchase.productId;
        // Null and empty tokens are both refused with HELPER_MISSING_TOKEN.
        if (token == null || token.equals("")) {
            throw new BillingResultException(HELPER_MISSING_TOKEN, "Purchase is missing token for sku: " + sku + " " + purchase);
        }
        try {
            int response = billingService.consumePurchase(API_VERSION, context.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // The exception carries the service's own code.
                throw new BillingResultException(response, "Error consuming sku " + sku);
            }
        } catch (RemoteException e) {
            throw new BillingResultException(HELPER_REMOTE_EXCEPTION, "Remote exception while consuming. Purchase: " + purchase, e);
        }
    }

    /**
     * A purchase counts only when its signature verifies against the app's public key; a key
     * that cannot be read verifies nothing.
     */
    public boolean verifyPurchase(String signedData, String signature) {
        try {
            // The check is done by GeoUtils.verifySignature; an IllegalArgumentException from it
            // counts as not verified.
            return GeoUtils.verifySignature(publicKey, signedData, signature);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static int getResponseCodeFromBundle(Bundle b) {
        // A null bundle is read as one without a code.
        Object o = b != null ? b.get(RESPONSE_CODE) : null;
        if (o == null) {
            // a missing code means OK
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof Long) {
            // A Long is narrowed to int.
            return (int) ((Long) o).longValue();
        }
        // Any other type throws a RuntimeException, not a BillingResultException, so the billing
        // error paths do not catch it.
        throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
    }

    /**
     * Turns a code into "code:text" for messages; an unknown code such as 42 gives "42:Unknown".
     */
    public static String responseToString(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "2:Service Unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item Unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item Not Owned";
            case HELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case HELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case HELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case HELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case HELPER_USER_CANCELLED: return "-1005:User cancelled";
            case HELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case HELPER_MISSING_TOKEN: return "-1007:Missing token";
            case HELPER_UNKNOWN_ERROR: return "-1008:Unknown error";
            case HELPER_SUBSCRIPTIONS_NOT_AVAILABLE: return "-1009:Subscriptions not available";
            case HELPER_INVALID_CONSUMPTION: return "-1010:Invalid consumption attempt";
            default: return code + ":Unknown";
        }
    }
}
