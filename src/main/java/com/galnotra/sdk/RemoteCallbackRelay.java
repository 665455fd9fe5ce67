/*
 * Hands each GoogleClient onCallback result to the RemoteCallback as onResult, with the same flag,
 * code and Bundle.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.os.RemoteException;

import com.galnotra.sdk.abroad.SDKRemoteAbroad;

public class RemoteCallbackRelay implements GoogleClient {

    final SDKRemoteAbroad abroad;
    final RemoteCallback callback;

    public RemoteCallbackRelay(SDKRemoteAbroad abroad, RemoteCallback callback) {
        this.abroad = abroad;
        this.callback = callback;
    }

    @Override
    public void onCallback(boolean isSuccess, int errorCode, Bundle data) {
        // Without a callback nothing happens; when onResult throws RemoteException, the trace is
        // printed and the call returns normally.
        if (null == callback)
            return;
        try {
            this.callback.onResult(isSuccess, errorCode, data);
        } catch (RemoteException ae) {
            ae.printStackTrace();
        }
    }
}
