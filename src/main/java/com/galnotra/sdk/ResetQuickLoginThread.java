package com.galnotra.sdk;

import java.util.Map;

/**
 * 重置快速登陆逻辑
 */

final class ResetQuickLoginThread extends Thread {

    final SdkRemoteProxy owner;
    final RemoteCallback listener;
    final Map params;

    ResetQuickLoginThread(SdkRemoteProxy owner, RemoteCallback listener, Map params) {
        super();
        this.owner = owner;
        this.listener = listener;
        this.params = params;
    }

    /**
     * The same path and params go to the post and to RequestDispatcher, so both must change
     * together.
     */
    @Override
    public void run() {
        ResetQuickLoginCallback callback = new ResetQuickLoginCallback(this);
        SdkRuntime.getInstance().getHttpsEngine().postToDefaultHostLegacy("/api/sdk/account/reset_quick", params,
            new RequestDispatcher(callback, ActionRegistry.ApiConstants.getServerPort(),
                "/api/sdk/account/reset_quick", params));
    }
}
