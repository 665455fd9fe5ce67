/*
 * Immutable Google Play purchase record: the constructor keeps the raw JSON and signature as given
 * and parses order id, product id, developer payload and token once, so the getters never reparse.
 */
package com.galnotra.sdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Google Play purchase: the purchase JSON the store returned, its signature and the item type
 * ("inapp" or "subs"). The raw JSON is kept so the server can check it against the signature.
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final String developerPayload;
    private final String token;

    /**
     * Throws JSONException when the text is not a JSON object.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString never throws; a missing key gives an empty string, which isTest then treats as
        // a test purchase.
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
        this.developerPayload = o.optString("developerPayload");
        // Prefers "token" and falls back to "purchaseToken" when "token" is absent; with neither
        // key the token is empty.
        this.token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Test purchases (licence testers) come without an order id.
     */
    public boolean isTest() {
        return TextUtils.isEmpty(orderId);
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        // Prints the whole raw JSON, token included, so the output carries everything the store
        // sent.
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
