/*
 * Fallback remote proxy whose handleIntent ignores every intent; SDKRemoteService returns it when
 * the real proxy cannot be created.
 */
package com.galnotra.sdk.base.service;

import android.content.Context;
import android.content.Intent;

import com.galnotra.sdk.SdkRemoteProxy;

/**
 * Empty implementation
 *
 */

public class SDKRemoteNull extends SdkRemoteProxy {

    protected SDKRemoteNull(Context context) {
        super(context);
    }

    @Override
    public void handleIntent(Intent intent) {
    }
}
