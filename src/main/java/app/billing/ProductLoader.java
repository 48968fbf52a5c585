/*
 * Once billing setup succeeds, queries the store inventory for the given product ids. A background
 * thread then fetches the product list and the activations from the POI server, fills
 * PurchaseManager.products, settings and providers, and posts the result back to the ShopListener.
 * A failed inventory query shows a toast with the store message and reports
 * PurchaseManager.products as it stands; a failed setup reports null. PurchaseManager's static
 * fields are the shared output, written from the worker thread before the callback is posted.
 */
package app.billing;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import app.poi.model.BaseUrlResolver;
import app.poi.model.HttpApi;
import app.poi.model.PoiServerClient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductLoader implements BillingHelper2.SetupListener {
    /**
     * Store SKU ids to query; they also give the size of PurchaseManager.providers and the order
     * in which providers are filled.
     */
    public final List productIds;
    public final PurchaseManager.ShopListener callback;
    public final Activity activity;

    public ProductLoader(List productIds, PurchaseManager.ShopListener callback, Activity activity) {
        this.productIds = productIds;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void onSetupSucceeded(final BillingHelper helper) {
        if (helper == null || !helper.setupComplete || helper.disposed) {
            return;
        }
        helper.queryInventory(true, this.productIds, new BillingHelper.BillingQueryListener() {
            @Override
            public void onInventory(final BillingResult result, Inventory inv) {
                if (!result.isSuccess()) {
                    if (callback != null) {
                        if (activity != null) {
                            // Toasts must be shown on the UI thread. Without an activity the toast
                            // is skipped, but the callback still fires.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, new StringBuilder().append("mHelper.queryInventoryAsync() failed -> ").append(result.message).toString(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        // Reports whatever PurchaseManager.products already holds, which may be
                        // null or left over from an earlier load.
                        callback.onProductsLoaded(PurchaseManager.products);
                    }
                } else {
                    // Created on the thread that delivers onInventory, so the final callback is
                    // posted back to that thread's Looper. That thread must have a Looper, or the
                    // Handler constructor throws.
                    final Handler handler = new Handler();
                    final BillingHelper helper2 = helper;
                    final Inventory inventory = inv;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The helper may be disposed between the inventory reply and the start
                            // of this thread; if so, nothing is written and the callback is never
                            // called.
                            if (helper2.setupComplete && !helper2.disposed) {
                                PoiServerClient client = PoiServerClient.instance;
                                app.poi.model.ProductInfo[] poiServerProducts = null;
                                // When no connection can be made, poiServerProducts stays null and
                                // PurchaseManager.products is cleared below.
                                if (client.connectedOrReconnect(true)) {
                                    String url = "https://" + BaseUrlResolver.getBaseUrl() + "shop/products.json" + "?productid=" + "462,450" + "&" + client.sessionParamName + "=" + client.sessionId;
                                    HttpApi.Response response = HttpApi.request(url, "GET");
                                    boolean loaded = true;
                                    // A null reply or any status other than 200 counts as a
                                    // failure. The second reply is final, and a second failure
                                    // leaves the product list null.
                                    if (response == null || response.code != 200) {
                                        // retry once after reconnecting
                                        if (!client.reconnect()) {
                                            loaded = false;
                                        } else {
                                            response = HttpApi.request(url, "GET");
                                            loaded = response != null && response.code == 200;
                                        }
                                    }
                                    if (loaded) {
                                        try {
                                            // Expects a list object holding total, offset, limit
                                            // and a products array. A missing key or a malformed
                                            // entry throws JSONException and drops the whole list
                                            // to null rather than keeping a partial one.
                                            JSONObject listObj = response.body.getJSONObject("list");
                                            int total = listObj.getInt("total");
                                            int offset = listObj.getInt("offset");
                                            int limit = listObj.getInt("limit");
                                            JSONArray jsonArray = listObj.getJSONArray("products");
                                            app.poi.model.ProductInfo[] infos = new app.poi.model.ProductInfo[jsonArray.length()];
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                infos[i] = app.poi.model.ProductInfo.fromJson(jsonArray.getJSONObject(i));
                                            }
                                            poiServerProducts = infos;
                                        } catch (JSONException e) {
                                            poiServerProducts = null;
                                        }
                                    }
                                }
                                PurchaseManager.products = poiServerProducts;
                                // fetchActivations runs whether or not the product list loaded.
                                PurchaseManager.settings = PoiServerClient.instance.fetchActivations();
                                // Sized for every requested id. Providers are packed from index 0
                                // and ids without store details are skipped: with ids a, b, c and
                                // no details for b, slots 0 and 1 hold a and c, and slot 2 stays
                                // null.
                                PurchaseManager.providers = new ProductInfo[productIds.size()];
                                int cnt = 0;
                                for (String id : (List<String>) productIds) {
                                    ProductInfo provider;
                                    JSONObject jsonObject;
                                    // Looks the id up in the inventory returned by the store
                                    // query.
                                    SkuDetails details = inventory.purchaseMap.get(id);
                                    if (details != null) {
                                        provider = new ProductInfo();
                                        try {
                                            jsonObject = new JSONObject(details.json);
                                            int priceAmountMicros = jsonObject.getInt("price_amount_micros");
                                            String priceCurrencyCode = jsonObject.getString("price_currency_code");
                                        } catch (JSONException e2) {
                                            e2.printStackTrace();
                                        }
                                        provider.sku = details.productId;
                                        // token receives the store's formatted price string, and
                                        // itemType receives the product title.
                                        provider.token = details.price;
                                        provider.itemType = details.title;
                                        // Strips bracketed app-name suffixes from the store title
                                        // so that only the product name is kept; each pattern must
                                        // match the title text exactly.
                                        provider.itemType = provider.itemType.replaceAll("\\(POIbase\\)", "");
                                        provider.itemType = provider.itemType.replaceAll("\\(POIbase Blitzerwarner\\)", "");
                                        provider.itemType = provider.itemType.replaceAll("\\(POIbase Blitzer Warner\\)", "");
                                        provider.itemType = provider.itemType.replaceAll("\\(Blitzer Warner POIbase\\)", "");
                                        provider.itemType = provider.itemType.replaceAll("\\(Blitzer POIbase Radarwarner\\)", "");
                                        int idx = provider.sku.lastIndexOf("_");
                                        if (idx > 0) {
                                            provider.sku.substring(idx + 1);
                                        }
                                    } else {
                                        provider = null;
                                    }
                                    if (provider != null && PurchaseManager.providers != null) {
                                        PurchaseManager.providers[cnt] = provider;
                                        cnt++;
                                    }
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            // The callback gets the POI server product list, not
                                            // the providers array; other code reaches both through
                                            // PurchaseManager.
                                            app.poi.model.ProductInfo[] productInfoArr = PurchaseManager.products;
                                            callback.onProductsLoaded(productInfoArr);
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });
    }

    @Override
    public void onSetupFailed(BillingHelper helper) {
        if (callback != null) {
            callback.onProductsLoaded(null);
        }
    }
}
