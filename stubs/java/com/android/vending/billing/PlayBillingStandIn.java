package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play billing service. It sells nothing: every purchase answers
 * "item unavailable" and nothing is owned. Only a test's own call (addSku, setOwned) registers
 * products or marks one paid; consuming a paid item removes it again.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Map<String, String> skuJsonById = new LinkedHashMap<String, String>();
    private final Map<String, String> ownedJsonByToken = new LinkedHashMap<String, String>();

    /**
     * Registers a product that getSkuDetails describes.
     */
    public synchronized void addSku(String sku, String type, String price) throws JSONException {
        skuJsonById.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                .put("title", sku).toString());
    }

    /**
     * Marks a product as paid for: from now on it is owned under the given token and order id.
     */
    public synchronized void setOwned(String sku, String orderId, String token, String payload) throws JSONException {
        ownedJsonByToken.put(token, new JSONObject().put("orderId", orderId).put("productId", sku)
                .put("purchaseToken", token).put("developerPayload", payload).put("purchaseState", 0).toString());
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
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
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
            if (skuJson == null || skuJson.contains("\"type\":\"" + type + "\"")) {
                items.add(sku);
                data.add(json);
                signatures.add("");
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ownedJsonByToken.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
