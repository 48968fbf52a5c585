/*
 * Parses a store product description from JSON, keeping the raw text plus the product id,
 * formatted price, title and description. A malformed string makes the constructor throw
 * JSONException.
 */
package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    public String productId;
    public String price;
    public String title;
    public String description;
    public String json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(this.json);
        // Absent keys become empty strings rather than null.
        this.productId = o.optString("productId");
        o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getProductId() {
        return this.productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + this.json;
    }
}
