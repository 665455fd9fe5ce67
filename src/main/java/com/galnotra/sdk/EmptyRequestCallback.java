/*
 * Callback for EmptyRequestTask whose success and error handlers both do nothing, so no result
 * reaches a listener.
 */
package com.galnotra.sdk;

import android.os.Bundle;

/**
 * 空请求回调
 */

final class EmptyRequestCallback implements HttpRequestEngine.ResponseCallback {

    final EmptyRequestTask task;

    EmptyRequestCallback(EmptyRequestTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(int code, String response, Bundle b) {
    }

    @Override
    public void onError(int code, Exception e, Bundle b) {
    }
}
