/*
 * Plain holder for item type, sku and token, with no behaviour.
 */
package app.billing;

public class ProductInfo {
    public String itemType;
    public String sku;
    public String token;
}
