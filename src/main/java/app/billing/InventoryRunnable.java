/*
 * Turns a finished inventory query into feature states, server registrations and a final callback,
 * running on the worker thread that ProductQueryHandler starts. A failed query, or a helper no
 * longer set up or now busy, resets the offline-check throttle and calls back with nulls. For the
 * four version and offline variants tested first, the first matching proplus SKU with purchase
 * state 0 sets a toggle, the data latch is released, and OrderRenewRunnable registers the order.
 * Other builds handle the lifetime cockpit SKU, then hand consumable SKUs to
 * PurchaseManager.consumePurchases, or otherwise run a second proplus chain whose result goes to
 * OrderRenewAltRunnable.
 */
package app.billing;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.billing.PurchaseManager.ProductTier;
import app.destinations.AppUtils;
import app.poi.model.PoiServerClient;

import de.calrenix.poibase.app.PoibaseApp;

import java.util.ArrayList;
import java.util.List;

public class InventoryRunnable implements Runnable {
    /**
     * handler links back to the helper and to the InventoryQueryListener whose context and
     * callback are used in every branch.
     */
    public final ProductQueryHandler handler;
    public final BillingResult result;
    public final Inventory inventory;

    public InventoryRunnable(ProductQueryHandler handler, BillingResult result, Inventory inventory) {
        this.handler = handler;
        this.result = result;
        this.inventory = inventory;
    }

    public void run() {
        // The helper's state is read again on this worker thread, because it can change between
        // the query finishing and this run. A helper that is busy or no longer set up sends the
        // result down the failure path at the end.
        if (result.isSuccess() && handler.helper.setupDone && !handler.helper.busy) {
            // These builds use only the proplus chain below; every path in this block returns, so
            // consumable and lifetime SKUs are not looked at for them.
            if (AppUtils.isVersionCodeFour() ||
                    AppUtils.isOfflineVersion() ||
                    AppUtils.isVersionCodeSix() ||
                    AppUtils.isVersionCodeEight()) {
                // tier stays PRO_PLUS for every SKU except the navi one, and it selects the
                // entitlement slot the order is written to.
                ProductTier tier = ProductTier.PRO_PLUS;
                String currentSku = "";
                boolean ok = false;
                // Chain order is priority: only the first SKU present with purchase state 0 is
                // handled. An owner of both the navi and an eu SKU therefore gets only
                // dieselToggle set, and speedCamsToggle is left as it was.
                if (inventory.skuMap.containsKey("proplus_navi_12months") && (inventory.skuMap.get("proplus_navi_12months").purchaseState == 0)) {
                    PoibaseApp.instance.dieselToggle.setRealState(true);
                    currentSku = "proplus_navi_12months";
                    ok = true;
                    tier = ProductTier.PRO_PLUS_NAVI;
                } else if (inventory.skuMap.containsKey("proplus_eu_3months") && (inventory.skuMap.get("proplus_eu_3months").purchaseState == 0)) {
                    PoibaseApp.instance.speedCamsToggle.setRealState(true);
                    currentSku = "proplus_eu_3months";
                    ok = true;
                } else if (inventory.skuMap.containsKey("proplus_eu_1years") && (inventory.skuMap.get("proplus_eu_1years").purchaseState == 0)) {
                    PoibaseApp.instance.speedCamsToggle.setRealState(true);
                    currentSku = "proplus_eu_1years";
                    ok = true;
                } else if (inventory.skuMap.containsKey("proplus_eu_2years") && (inventory.skuMap.get("proplus_eu_2years").purchaseState == 0)) {
                    // Multi-year SKUs are not trusted from purchase state alone. hasActivePurchase
                    // adds 2 years to the purchase time, so a purchase 25 months old gives an
                    // expiration one month ago and the toggle goes off. ok still becomes true, so
                    // the order is still passed on.
                    ArrayList<String> eu = new ArrayList<>(1);
                    eu.add("proplus_eu_2years");
                    if (PurchaseManager.hasActivePurchase(handler.queryListener.context, inventory, eu, 2)) {
                        PoibaseApp.instance.speedCamsToggle.setRealState(true);
                    } else {
                        PoibaseApp.instance.speedCamsToggle.setRealState(false);
                    }
                    currentSku = "proplus_eu_2years";
                    ok = true;
                } else if (inventory.skuMap.containsKey("proplus_eu_2months") && (inventory.skuMap.get("proplus_eu_2months").purchaseState == 0)) {
                    PoibaseApp.instance.speedCamsToggle.setRealState(true);
                    currentSku = "proplus_eu_2months";
                    ok = true;
                } else if (inventory.skuMap.containsKey("proplus_camping_1years") && (inventory.skuMap.get("proplus_camping_1years").purchaseState == 0)) {
                    PoibaseApp.instance.speedCamsToggle.setRealState(true);
                    currentSku = "proplus_camping_1years";
                    ok = true;
                } else if (inventory.skuMap.containsKey("proplus_camping_36months") && (inventory.skuMap.get("proplus_camping_36months").purchaseState == 0)) {
                    // Same check with 3 years for this SKU.
                    ArrayList<String> per3y = new ArrayList<>(1);
                    per3y.add("proplus_camping_36months");
                    if (PurchaseManager.hasActivePurchase(handler.queryListener.context, inventory, per3y, 3)) {
                        PoibaseApp.instance.speedCamsToggle.setRealState(true);
                    } else {
                        PoibaseApp.instance.speedCamsToggle.setRealState(false);
                    }
                    currentSku = "proplus_camping_36months";
                    ok = true;
                } else if (inventory.skuMap.containsKey("proplus_diesel_1years") && (inventory.skuMap.get("proplus_diesel_1years").purchaseState == 0)) {
                    PoibaseApp.instance.speedCamsToggle.setRealState(true);
                    currentSku = "proplus_diesel_1years";
                    ok = true;
                } else if (inventory.skuMap.containsKey("proplus_diesel_2years") && (inventory.skuMap.get("proplus_diesel_2years").purchaseState == 0)) {
                    // Two years again, as for the eu 2-year SKU.
                    ArrayList<String> per2y = new ArrayList<>(1);
                    per2y.add("proplus_diesel_2years");
                    if (PurchaseManager.hasActivePurchase(handler.queryListener.context, inventory, per2y, 2)) {
                        PoibaseApp.instance.speedCamsToggle.setRealState(true);
                    } else {
                        PoibaseApp.instance.speedCamsToggle.setRealState(false);
                    }
                    currentSku = "proplus_diesel_2years";
                    ok = true;
                } else if (inventory.skuMap.containsKey("proplus_tankschwein_1years") && (inventory.skuMap.get("proplus_tankschwein_1years").purchaseState == 0)) {
                    PoibaseApp.instance.speedCamsToggle.setRealState(true);
                    currentSku = "proplus_tankschwein_1years";
                    ok = true;
                } else {
                    PoibaseApp.instance.speedCamsToggle.setRealState(false);
                }
                // The latch is released after the toggle is settled and before any renewal thread
                // starts, whether or not a SKU matched.
                PoibaseApp.instance.releaseDataLatch();
                if (ok == true) {
                    // currentSku always names a key present in skuMap here, because ok is set only
                    // in branches that tested containsKey for it.
                    final PurchaseInfo activePurchase = (PurchaseInfo) inventory.skuMap.get(currentSku);
                    final ProductTier tier1 = tier;
                    // The server registration runs on its own thread; that runnable, not this one,
                    // decides whether the callback is called.
                    Thread worker = new Thread(new OrderRenewRunnable(this, tier1, activePurchase));
                    worker.start();
                    return;
                }
                // With no match, the listener's callback still gets the null, null signal that the
                // other end paths also use.
                if (handler.queryListener.callback != null) {
                    handler.queryListener.callback.onInventory(null, null);
                    return;
                }
                return;
            }
            // Lifetime cockpit SKU: its presence alone, with no purchase state check, turns
            // campingToggle on and records the order in the PRO_MINUS slot.
            if (inventory.skuMap.containsKey("cockpit_endless")) {
                PoibaseApp.instance.campingToggle.setRealState(true);
                final PurchaseInfo lpt = inventory.skuMap.get("cockpit_endless");
                PurchaseManager.entitlements.updateOrder(lpt.orderId, ProductTier.PRO_MINUS, lpt.purchaseTime);
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(handler.queryListener.context);
                // The preference makes the server registration a one-time step. It is written only
                // after buyProduct succeeds, so a failed call is tried again on the next inventory
                // run.
                if (!prefs.getBoolean("cockpitmode_enabled", false)) {
                    Thread worker = new Thread() {
                        public void run() {
                            if (PoiServerClient.instance.buyProduct("462", "endless", lpt)) {
                                prefs.edit().putBoolean("cockpitmode_enabled", true).apply();
                            }
                        }
                    };
                    worker.start();
                }
            } else {
                PoibaseApp.instance.campingToggle.setRealState(false);
            }
            // purchases that are handed to the server and consumed
            final List<PurchaseInfo> subs = new ArrayList<>();
            // Presence in skuMap is enough to be queued; ConsumeTask later skips entries whose
            // purchase state is not 0.
            if (inventory.skuMap.containsKey("cockpit_eu_1years")) {
                subs.add(inventory.skuMap.get("cockpit_eu_1years"));
            }
            if (inventory.skuMap.containsKey("cockpit_eu_2years")) {
                subs.add(inventory.skuMap.get("cockpit_eu_2years"));
            }
            if (inventory.skuMap.containsKey("cockpit_eu_3years")) {
                subs.add(inventory.skuMap.get("cockpit_eu_3years"));
            }
            if (inventory.skuMap.containsKey("pharmacy_de_1years")) {
                subs.add(inventory.skuMap.get("pharmacy_de_1years"));
            }
            if (inventory.skuMap.containsKey("pharmacy_de_2years")) {
                subs.add(inventory.skuMap.get("pharmacy_de_2years"));
            }
            // When anything is queued, this run ends here: the proplus chain below is not
            // evaluated, the latch is not released, and no callback is called.
            // ConsumeListenerAdapter passes this runnable on to the consume step.
            if (subs.size() > 0) {
                PurchaseManager.consumePurchases(subs, new ConsumeListenerAdapter(this), handler.queryListener.context);
                return;
            }
            // Second proplus chain for the remaining builds. Its order differs from the one above:
            // eu_1years comes ahead of eu_3months, and camping_1years is checked last.
            ProductTier tier = ProductTier.PRO_PLUS;
            String currentSku = "";
            boolean ok = false;
            // As above, the navi SKU wins and sets only dieselToggle, together with the
            // PRO_PLUS_NAVI tier.
            if (inventory.skuMap.containsKey("proplus_navi_12months") && (inventory.skuMap.get("proplus_navi_12months").purchaseState == 0)) {
                PoibaseApp.instance.dieselToggle.setRealState(true);
                tier = ProductTier.PRO_PLUS_NAVI;
                currentSku = "proplus_navi_12months";
                ok = true;
            } else if (inventory.skuMap.containsKey("proplus_eu_1years") && (inventory.skuMap.get("proplus_eu_1years").purchaseState == 0)) {
                PoibaseApp.instance.speedCamsToggle.setRealState(true);
                currentSku = "proplus_eu_1years";
                ok = true;
            } else if (inventory.skuMap.containsKey("proplus_eu_3months") && (inventory.skuMap.get("proplus_eu_3months").purchaseState == 0)) {
                PoibaseApp.instance.speedCamsToggle.setRealState(true);
                currentSku = "proplus_eu_3months";
                ok = true;
            } else if (inventory.skuMap.containsKey("proplus_eu_2years") && (inventory.skuMap.get("proplus_eu_2years").purchaseState == 0)) {
                // Expiry checks match the first chain: 2 years for the eu and diesel 2-year SKUs,
                // and 3 for camping 36 months.
                ArrayList<String> eu = new ArrayList<>(1);
                eu.add("proplus_eu_2years");
                if (PurchaseManager.hasActivePurchase(handler.queryListener.context, inventory, eu, 2)) {
                    PoibaseApp.instance.speedCamsToggle.setRealState(true);
                } else {
                    PoibaseApp.instance.speedCamsToggle.setRealState(false);
                }
                currentSku = "proplus_eu_2years";
                ok = true;
            } else if (inventory.skuMap.containsKey("proplus_eu_2months") && (inventory.skuMap.get("proplus_eu_2months").purchaseState == 0)) {
                PoibaseApp.instance.speedCamsToggle.setRealState(true);
                currentSku = "proplus_eu_2months";
                ok = true;
            } else if (inventory.skuMap.containsKey("proplus_camping_36months") && (inventory.skuMap.get("proplus_camping_36months").purchaseState == 0)) {
                ArrayList<String> per3y = new ArrayList<>(1);
                per3y.add("proplus_camping_36months");
                if (PurchaseManager.hasActivePurchase(handler.queryListener.context, inventory, per3y, 3)) {
                    PoibaseApp.instance.speedCamsToggle.setRealState(true);
                } else {
                    PoibaseApp.instance.speedCamsToggle.setRealState(false);
                }
                currentSku = "proplus_camping_36months";
                ok = true;
            } else if (inventory.skuMap.containsKey("proplus_diesel_1years") && (inventory.skuMap.get("proplus_diesel_1years").purchaseState == 0)) {
                PoibaseApp.instance.speedCamsToggle.setRealState(true);
                currentSku = "proplus_diesel_1years";
                ok = true;
            } else if (inventory.skuMap.containsKey("proplus_diesel_2years") && (inventory.skuMap.get("proplus_diesel_2years").purchaseState == 0)) {
                ArrayList<String> per2y = new ArrayList<>(1);
                per2y.add("proplus_diesel_2years");
                if (PurchaseManager.hasActivePurchase(handler.queryListener.context, inventory, per2y, 2)) {
                    PoibaseApp.instance.speedCamsToggle.setRealState(true);
                } else {
                    PoibaseApp.instance.speedCamsToggle.setRealState(false);
                }
                currentSku = "proplus_diesel_2years";
                ok = true;
            } else if (inventory.skuMap.containsKey("proplus_tankschwein_1years") && (inventory.skuMap.get("proplus_tankschwein_1years").purchaseState == 0)) {
                PoibaseApp.instance.speedCamsToggle.setRealState(true);
                currentSku = "proplus_tankschwein_1years";
                ok = true;
            } else if (inventory.skuMap.containsKey("proplus_camping_1years") && (inventory.skuMap.get("proplus_camping_1years").purchaseState == 0)) {
                PoibaseApp.instance.speedCamsToggle.setRealState(true);
                currentSku = "proplus_camping_1years";
                ok = true;
            } else {
                PoibaseApp.instance.speedCamsToggle.setRealState(false);
            }
            // Released at the same point as in the first chain, after the toggle decision.
            PoibaseApp.instance.releaseDataLatch();
            if(ok) {
                final PurchaseInfo activePurchase = inventory.skuMap.get(currentSku);
                final ProductTier alttier = tier;
                // OrderRenewAltRunnable runs the same registration steps as OrderRenewRunnable.
                Thread worker = new Thread(new OrderRenewAltRunnable(this, alttier, activePurchase));
                worker.start();
                return;
            }
            if (handler.queryListener.callback != null) {
                handler.queryListener.callback.onInventory(null, null);
                return;
            }
            return;
        }
        new StringBuilder("mHelper.queryInventoryAsync() failed -> ").append(result.message).toString();
        // Clearing the timestamp lets the next checkOfflineConsumption call run even with offline
        // access.
        PurchaseManager.lastOfflineCheck = 0;
        if (handler.queryListener.callback != null) {
            handler.queryListener.callback.onInventory(null, null);
        }
    }
}
