/*
 * Starts a new DeviceInfoThread that fills the given map with device details and then runs the
 * callback.
 */
package com.galnotra.sdk;

import android.content.Context;

import java.util.Map;

public class DeviceInfoHelper {
    public static final void collectDeviceInfo(Map<String, String> params, Context context, Runnable callback) {
        new DeviceInfoThread(params, context, callback).start();
    }
}
