/*
 * Background thread started by the proxy's performAction that sends one verification request to
 * the test host and port. Mode 1 goes to the register path with the register callback, and every
 * other mode goes to the validate path with the validate callback. Both callbacks read owner,
 * listener and bundle back from this thread to build their result.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import java.util.Map;

/**
 * 极验注册/校验请求线程
 */
final class GeetestThread extends Thread {

    final SdkRemoteProxy owner;
    final int mode;
    final RemoteCallback listener;
    /**
     * Form fields from performAction; only mode 2 adds the three challenge fields.
     */
    final Map params;
    /**
     * The caller's original Bundle; the validate callback returns it unchanged as its success
     * payload.
     */
    final Bundle bundle;

    GeetestThread(SdkRemoteProxy owner, int mode, RemoteCallback listener, Map params,
                  Bundle bundle) {
        super();
        this.owner = owner;
        this.mode = mode;
        this.listener = listener;
        this.params = params;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        // 1: 注册，其它: 校验
        if (mode == 1) {
            GeetestRegisterCallback callback = new GeetestRegisterCallback(this);
            SdkRuntime.getInstance().getHttpsEngine().postHttp(ActionRegistry.ApiConstants
                    .getTestHost(), ActionRegistry.ApiConstants.getTestPort(),
                "/geetest/check/register", params, null, callback);
        } else {
            GeetestValidateCallback callback = new GeetestValidateCallback(this);
            SdkRuntime.getInstance().getHttpsEngine().postHttp(ActionRegistry.ApiConstants
                    .getTestHost(), ActionRegistry.ApiConstants.getTestPort(),
                "/geetest/check/validate", params, null, callback);
        }
    }
}
