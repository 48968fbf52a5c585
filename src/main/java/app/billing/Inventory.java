/*
 * Keeps purchases in skuMap and SkuDetails in purchaseMap, both keyed by string, and lists product
 * ids by item type.
 */
package app.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    public Map<String, SkuDetails> purchaseMap = new HashMap<String, SkuDetails>();
    public Map<String, PurchaseInfo> skuMap = new HashMap<String, PurchaseInfo>();

    public List<String> getSkusOfType(String itemType) {
        List<String> skus = new ArrayList<String>();
        for (PurchaseInfo p : skuMap.values())
            if (p.type.equals(itemType)) skus.add(p.productId);
        return skus;
    }

    public PurchaseInfo getSku(String sku) {
        return skuMap.get(sku);
    }
}
