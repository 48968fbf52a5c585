/*
 * Reads a product's id, Play Store id and localized names from JSON into a new ProductInfo.
 */
package app.poi.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo
{

    public String id;
    public String googlePlayId;
    public Map<String,String> names = new HashMap<String,String>();

    public static ProductInfo fromJson(JSONObject jsonProduct)
    {
        ProductInfo product = new ProductInfo();
        // Only JSONException is caught: on a missing or mistyped field the trace is printed and
        // the product is returned with earlier fields set; a null argument throws
        // NullPointerException out of the method.
        try
        {
            product.id = jsonProduct.getString("id");
            // A missing price throws here, leaving googlePlayId null and names empty.
            jsonProduct.getDouble("price"); // required field, value unused
            product.googlePlayId = jsonProduct.getJSONObject("google_play_store").getString("id");

            JSONObject jsonNames = jsonProduct.getJSONObject("name");
            // optString gives an empty string for an absent language, so all five keys exist once
            // the name object is read.
            product.names.put("de",jsonNames.optString("de"));
            product.names.put("en",jsonNames.optString("en"));
            product.names.put("fr",jsonNames.optString("fr"));
            product.names.put("it",jsonNames.optString("it"));
            product.names.put("es",jsonNames.optString("es"));

        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }



        return  product;
    }

}
