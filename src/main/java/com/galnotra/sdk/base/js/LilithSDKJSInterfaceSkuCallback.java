/*
 * Answers a page's SKU query. The SDK's remote result arrives in onCallback, and exactly one
 * "query_skus" reply goes back through the WebViewReceiver together with the bridge's WebView. A
 * usable result becomes a skuList of JSON objects; every other outcome echoes the requested ids as
 * invalid.
 */
package com.galnotra.sdk.base.js;

import android.os.Bundle;

import com.galnotra.sdk.SDKRemoteCallback;
import com.galnotra.sdk.SkuDetails;
import com.galnotra.sdk.WebViewBridge;
import com.galnotra.sdk.SdkWebBridge;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LilithSDKJSInterfaceSkuCallback extends SDKRemoteCallback {
    /**
     * Only used to fetch the WebView that is passed along with the reply.
     */
    final SdkWebBridge bridge;
    /**
     * Receives the single reply; onCallback calls it once on either path.
     */
    final WebViewBridge.WebViewReceiver callback;
    final String[] finalItems;

    /**
     * finalItems are the product ids that were requested; on failure they are all echoed back as
     * invalid.
     */
    public LilithSDKJSInterfaceSkuCallback(SdkWebBridge bridge, WebViewBridge.WebViewReceiver callback, String[] finalItems) {
        super();
        this.bridge = bridge;
        this.callback = callback;
        // Stored by reference, and the failure reply reads it only when the result arrives, so
        // changes made to the array in between show up there.
        this.finalItems = finalItems;
    }

    @Override
    public void onCallback(boolean success, int code, Bundle resultData) {
        // Success needs a non-null bundle holding a non-empty "skus" list; anything else,
        // including an empty list, falls through to the failure reply.
        if (success && resultData != null) {
            // 成功获取到 skus
            if (resultData.containsKey("skus")) {
                @SuppressWarnings("unchecked")
                List<SkuDetails> skuList = (List<SkuDetails>) resultData.getSerializable("skus");
                if (skuList != null && !skuList.isEmpty()) {
                    JSONArray jsonArray = new JSONArray();
                    for (SkuDetails item : skuList) {
                        // Null entries are dropped, so a list that holds only nulls still takes
                        // the success path, with an empty skuList.
                        if (item == null) {
                            continue;
                        }
                        // Maps the store type to a number: "inapp" gives 0, "subs" gives 1, and
                        // any other type gives -1.
                        int itemType = -1;
                        if ("inapp".equals(item.getType())) {
                            itemType = 0;
                        } else if ("subs".equals(item.getType())) {
                            itemType = 1;
                        }

                        // A failing put leaves this object partly filled, but it is still added to
                        // the array.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // Skus 信息
                            jsonObject.put("title", item.getTitle());
                            jsonObject.put("description", item.getDescription());
                            // The already formatted price string is sent, not a numeric amount.
                            jsonObject.put("formatPrice", item.getPrice());
                            jsonObject.put("productId", item.getProductId());
                            jsonObject.put("itemType", itemType);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        jsonArray.put(jsonObject);
                    }

                    // 返回查询的 skus
                    JSONObject data = new JSONObject();
                    try {
                        // Reply shape on success: {"skuList":[{title, description, formatPrice,
                        // productId, itemType}, ...]}, with one entry per non-null sku in list
                        // order.
                        data.put("skuList", jsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Returning here keeps the failure reply below from also being sent.
                    callback.onReceive("query_skus", bridge.getWebView(), data);
                    // 直接返回
                    return;
                }
            }
        }

        // 失败
        JSONArray jsonArray = new JSONArray();
        // A null or empty request yields an empty "invalidProductIds" array, not a missing key.
        if (finalItems != null && finalItems.length > 0) {
            // Ids go out in request order; for example, a failed query for ["gem_1","gem_2"]
            // replies {"invalidProductIds":["gem_1","gem_2"]}.
            for (String id : finalItems) {
                jsonArray.put(id);
            }
        }

        // Reached when success is false, resultData is null, "skus" is absent, or the list is null
        // or empty; code is never read on either path.
        JSONObject data = new JSONObject();
        try {
            // 返回无效的 productId
            data.put("invalidProductIds", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The same "query_skus" tag is used for both outcomes; the page tells them apart by
        // "skuList" versus "invalidProductIds".
        callback.onReceive("query_skus", bridge.getWebView(), data);
    }
}
