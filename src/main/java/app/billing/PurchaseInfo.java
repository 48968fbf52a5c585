/*
 * Parses one purchase record from its JSON text, keeping the type and the raw JSON and reading the
 * order id, product id, time, state and token. The constructor throws JSONException if the text is
 * not a JSON object.
 */
package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo {
    public String orderId;
    public String productId;
    public long purchaseTime;
    public int purchaseState;
    public String token;
    public String type;
    public String json;

    public PurchaseInfo(String type, String json, String signature) throws JSONException {
        this.type = type;
        this.json = json;
        JSONObject o = new JSONObject(this.json);
        // Absent keys give empty strings, and a zero time or state.
        this.orderId = o.optString("orderId");
        o.optString("packageName");
        this.productId = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseState = o.optInt("purchaseState");
        o.optString("developerPayload");
        // Prefers the token key and falls back to purchaseToken; with neither present the token is
        // an empty string.
        this.token = o.optString("token", o.optString("purchaseToken"));
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + this.type + "):" + this.json;
    }
}
