/*
 * Diagnosis step for the network dialog that asks the SDK's remote service whether it is active.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.os.RemoteException;

/**
 * 远程服务状态检查
 */

final class RemoteServiceCheck extends NetworkDiagnoseDialog {

    final LilithSDK sdk;

    RemoteServiceCheck(LilithSDK sdk, Context context, boolean isLocalChina) {
        super(context, isLocalChina);
        this.sdk = sdk;
    }

    /**
     * A missing service or a failed binder call both count as not active, so the diagnosis yields
     * false instead of throwing.
     */
    @Override
    protected boolean runDiagnose() {
        RemoteService remoteService = sdk.getRemoteService();
        if (remoteService != null) {
            try {
                return remoteService.isActive();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
