/*
 * Final adapter from the generic callback: failure passes the code and the "errMsg" text to
 * onFailed, success gathers the SkuDetails under "skus" into a list for onSuccess.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of LilithSDK.querySkuItemDetails: the details the pay plugins found (Bundle "skus"), or
 * the error code and message.
 */
public abstract class QuerySkuItemDetailsCallback extends SDKRemoteCallback {

    public abstract void onSuccess(List<SkuDetails> list);

    public abstract void onFailed(int errorCode, String errorMsg);

    @Override
    public final void onCallback(boolean success, int code, Bundle data) {
        if (!success) {
            onFailed(code, data == null ? null : data.getString("errMsg"));
            return;
        }
        List<SkuDetails> list = new ArrayList<>();
        // A missing bundle or a non-list value gives an empty list, and non-SkuDetails items are
        // dropped, so onSuccess never gets null.
        Object skus = data == null ? null : data.getSerializable("skus");
        if (skus instanceof List) {
            for (Object item : (List) skus) {
                if (item instanceof SkuDetails) {
                    list.add((SkuDetails) item);
                }
            }
        }
        onSuccess(list);
    }
}
