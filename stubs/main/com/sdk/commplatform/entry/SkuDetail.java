/*
 * Stand-in for the commplatform billing SDK's SkuDetail, which can't be had here: one product of
 * the store.
 */
package com.sdk.commplatform.entry;

public class SkuDetail {
    public String productId;
    public String title;
    public String description;
    /** The price as the store shows it, e.g. "$0.99". */
    public String price;
    public String price_currency_code;
    public double price_amount;

    public SkuDetail(String productId, String title, String description, String price,
                     String price_currency_code, double price_amount) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.price = price;
        this.price_currency_code = price_currency_code;
        this.price_amount = price_amount;
    }
}
