/*
 * Bound service that builds its binder by reflection. A config flag picks the abroad or domestic
 * proxy class, which is created with this service as its Context. The new proxy handles the
 * binding intent and is returned as the binder. On unbind, the proxy gets the intent through
 * handleIntentDefault.
 */
package com.galnotra.sdk.base.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.galnotra.sdk.SdkRemoteProxy;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LogUtils;

import java.lang.reflect.Constructor;

public class SDKRemoteService extends Service {
    private static final String TAG = "SDKRemoteService";
    private SdkRemoteProxy remoteService;

    @Override
    public IBinder onBind(Intent intent) {
        String proxyServiceClass;
        // The config entry lilith_sdk_is_foreign defaults to false, which selects the domestic
        // class.
        if (AppUtils.getConfigValue(this, "lilith_sdk_is_foreign", false)) {
            proxyServiceClass = "com.galnotra.sdk.abroad.SDKRemoteAbroad";
        } else {
            proxyServiceClass = "com.galnotra.sdk.domestic.SDKRemoteDomestic";
        }
        if (!TextUtils.isEmpty(proxyServiceClass)) {
            try {
                Class<?> clazz = Class.forName(proxyServiceClass);
                Constructor<?> constructor = clazz.getDeclaredConstructor(Context.class);
                // Needed because proxy constructors may be non-public, as SDKRemoteNull's
                // protected one is.
                constructor.setAccessible(true);
                remoteService = (SdkRemoteProxy) constructor.newInstance(this);
                remoteService.handleIntent(intent);
                return remoteService;

            } catch (Exception e) {
                LogUtils.w(TAG, "warning:", e);
                remoteService = new SDKRemoteNull(this);
                remoteService.handleIntent(intent);
                return remoteService;
            }
        }

        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (remoteService != null) {
            remoteService.handleIntentDefault(intent);
        }
        return super.onUnbind(intent);
    }
}
