package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play billing service. It sells nothing: nothing is owned, and a purchase
 * either answers "item unavailable" (unknown product) or shows a buy screen that the player leaves
 * without paying (finishBuy). Only a test's own call (addSku, setOwned, setPaid) registers products
 * or marks one paid; consuming a paid item removes it again.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> skuJsonById = new LinkedHashMap<String, String>();
    private final Map<String, String> ownedJsonByToken = new LinkedHashMap<String, String>();
    /** sku → {orderId, token} marked paid by a test, used by the next buy screen of that sku. */
    private final Map<String, String[]> paidBySku = new LinkedHashMap<String, String[]>();
    /** The buy screen shown last: {sku, type, developerPayload}. */
    private String[] shownBuy;

    /**
     * The context is the one the store's buy screen (a PendingIntent the app starts for result) is made with.
     */
    public PlayBillingStandIn(Context context) {
        this.context = context;
    }

    /**
     * Registers a product with its price in micros of the currency, as the store's details carry it.
     */
    public synchronized void addSku(String sku, String type, long priceMicros, String currency) throws JSONException {
        skuJsonById.put(sku, new JSONObject().put("productId", sku).put("type", type)
                .put("price", String.format(Locale.US, "%s %.2f", currency, priceMicros / 1e6))
                .put("price_amount_micros", String.valueOf(priceMicros)).put("price_currency_code", currency)
                .put("title", sku).toString());
    }

    /**
     * Marks a product as paid for: from now on it is owned under the given token and order id.
     */
    public synchronized void setOwned(String sku, String orderId, String token, String payload) throws JSONException {
        // This purchase JSON has no packageName or purchaseTime, both of which Google Play's
        // purchase data carries.
        ownedJsonByToken.put(token, new JSONObject().put("orderId", orderId).put("productId", sku)
                .put("purchaseToken", token).put("developerPayload", payload).put("purchaseState", 0).toString());
    }

    /**
     * Marks the next purchase of a product as paid: the player pays on its buy screen, and the
     * purchase is owned under the given order id and token.
     */
    public synchronized void setPaid(String sku, String orderId, String token) {
        paidBySku.put(sku, new String[] {orderId, token});
    }

    /**
     * The answer of the buy screen shown last, as it returns to the activity that started it (null
     * when none is showing): paid when a test marked the product paid, else the player backed out.
     */
    public synchronized Instrumentation.ActivityResult finishBuy() throws JSONException {
        String[] buy = shownBuy;
        shownBuy = null;
        if (buy == null) {
            return null;
        }
        String[] paid = paidBySku.remove(buy[0]);
        Intent data = new Intent();
        if (paid == null) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        setOwned(buy[0], paid[0], paid[1], buy[2]);
        String json = ownedJsonByToken.get(paid[1]);
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", json);
        data.putExtra("INAPP_DATA_SIGNATURE", sign(json));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    /** The store's signature of a purchase: here a digest of its JSON, never empty. */
    private static String sign(String json) {
        // Google Play signs purchase data with the app's RSA key, so a check against the app's
        // public key rejects this text.
        return "sig-" + Integer.toHexString(json.hashCode());
    }

    private boolean owns(String sku) {
        for (String json : ownedJsonByToken.values()) {
            if (json.contains("\"productId\":\"" + sku + "\"")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? RESULT_OK : RESULT_DEVELOPER_ERROR;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> ids = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        if (ids != null) {
            for (String id : ids) {
                String json = skuJsonById.get(id);
                if (json != null && json.contains("\"type\":\"" + type + "\"")) {
                    details.add(json);
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        String json = skuJsonById.get(sku);
        if (owns(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else if (json == null || !json.contains("\"type\":\"" + type + "\"")) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else {
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .putExtra("sku", sku);
            shownBuy = new String[] {sku, type, developerPayload};
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String json : ownedJsonByToken.values()) {
            String sku;
            try {
                sku = new JSONObject(json).optString("productId");
            } catch (JSONException e) {
                continue;
            }
            String skuJson = skuJsonById.get(sku);
            // An owned product never registered with addSku is listed here for every type; Google
            // Play lists each purchase only under its own type.
            if (skuJson == null || skuJson.contains("\"type\":\"" + type + "\"")) {
                items.add(sku);
                data.add(json);
                signatures.add(sign(json));
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        // No INAPP_CONTINUATION_TOKEN is ever set and continuationToken is ignored; Google Play
        // uses that token to page through a large list of purchases.
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ownedJsonByToken.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
