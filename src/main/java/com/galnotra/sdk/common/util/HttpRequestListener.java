/*
 * Callback pair through which an asynchronous HTTP request reports either its response text or its
 * failure, each with a status code.
 */
package com.galnotra.sdk.common.util;

import android.os.Bundle;

/** Result of an asynchronous HttpUtil request; extra is the caller's bundle. */
public interface HttpRequestListener {
    void onSuccess(int responseCode, String response, Bundle extra);

    void onFail(int responseCode, Exception exception, Bundle extra);
}
