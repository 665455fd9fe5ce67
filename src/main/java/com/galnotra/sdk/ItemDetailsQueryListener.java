/*
 * Adapter that turns a generic result Bundle into a map from product id to SkuDetails and hands it
 * to onQueryItemDetailsFinished.
 */
package com.galnotra.sdk;

import android.os.Bundle;


import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Store item details for the game, keyed by product id, read from the "skus" list of the result.
 */
public abstract class ItemDetailsQueryListener extends SDKRemoteCallback {

    public abstract void onQueryItemDetailsFinished(boolean success, Map<String, SkuDetails> details, Map<String, String> errors);

    @Override
    public void onCallback(boolean isSuccess, int errorCode, Bundle data) {
        Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
        Serializable skus = data != null ? data.getSerializable("skus") : null;
        // A "skus" value that is not a List, and items that are not SkuDetails, are skipped; a
        // later item with the same product id replaces an earlier one.
        if (skus instanceof List) {
            for (Object item : (List<?>) skus) {
                if (item instanceof SkuDetails) {
                    details.put(((SkuDetails) item).getProductId(), (SkuDetails) item);
                }
            }
        }
        // The errors map is always null and the success flag passes through unchanged, so a
        // failure arrives with an empty map.
        onQueryItemDetailsFinished(isSuccess, details, null);
    }
}
