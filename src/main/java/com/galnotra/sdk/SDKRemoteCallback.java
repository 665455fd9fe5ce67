/*
 * Makes sure results are handled on the main thread: the final onResult posts each one to the main
 * looper, where onCallback runs with the same three values.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public abstract class SDKRemoteCallback extends RemoteCallback.RemoteCallbackStub implements GoogleClient {

    @Override
    public final void onResult(final boolean isSuccess, final int errorCode, final Bundle data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onCallback(isSuccess, errorCode, data);
            }
        });

    }
}
