/*
 * Parses a product-details JSON string once, in the constructor, into string fields and keeps the
 * raw text for getJson and toString. SkuStore indexes instances by getProductId.
 */
package com.galnotra.sdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails implements Serializable {
    String json;
    String productId;
    String type;
    String billingType;
    String price;
    String title;
    String description;
    String priceCurrencyCode;
    /**
     * optString renders a JSON number as text; for example, 990000 becomes "990000".
     */
    String priceAmountMicros;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // Defaults billingType to "inapp". No getter reads billingType.
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String billingType, String jsonSkuDetails) throws JSONException {
        this.billingType = billingType;
        this.json = jsonSkuDetails;
        // Malformed JSON throws JSONException here. A missing key does not throw, because
        // optString returns an empty string.
        JSONObject o = new JSONObject(this.json);
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
        this.priceCurrencyCode = o.optString("price_currency_code");
        this.priceAmountMicros = o.optString("price_amount_micros");


    }

    public String getProductId() {
        return this.productId;
    }

    public String getType() {
        return this.type;
    }

    public String getPrice() {
        return this.price;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public String getJson() {
        return this.json;
    }

    public String getPriceCurrencyCode() {return this.priceCurrencyCode;}

    public String getPriceAmountMicros() {return  this.priceAmountMicros;}

    @Override
    public String toString() {
        return "SkuDetails:" + this.json;
    }
}
