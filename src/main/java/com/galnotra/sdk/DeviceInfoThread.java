/*
 * A one-shot background thread that writes device and app details into a caller-supplied map and
 * then runs a callback on the same thread. Channel, Android id, ad id and version fields need a
 * Context. OS version, device model and ABI are added whenever the map is non-null. Callers should
 * read the map only from the callback, because the writes happen on this thread.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;

import java.util.Map;

final class DeviceInfoThread extends Thread {
    final Context context;
    /**
     * The map is a raw type and is written to directly, so the caller must not use it
     * concurrently.
     */
    final Map params;
    final Runnable callback;

    DeviceInfoThread(Map params, Context context, Runnable callback) {
        this.params = params;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        // With a null map nothing is collected, but the callback still runs.
        if (params != null) {
            if (context != null) {
                String ch_ID = AppUtils.getChannelID(context);
                String android_ID = DeviceUtils.getAndroidId(context);
                String google_AdID = DeviceUtils.getGoogleAdId(context);
                String app_Ver = AppUtils.getVersionName(context);
                String sdk_Ver = AppUtils.getSDKVersionName(context);

                // Blank values are skipped, so a key is either missing or non-empty.
                if (!TextUtils.isEmpty(ch_ID)) {
                    params.put("channel_id",
                            ch_ID);
                }

                if (!TextUtils.isEmpty(android_ID)) {
                    params.put("android_id", android_ID);
                }

                if (!TextUtils.isEmpty(google_AdID)) {
                    params.put("google_aid", google_AdID);
                }

                // os_type is always "android", but it is added only when a context was supplied.
                params.put("os_type",
                        "android");

                if (!TextUtils.isEmpty(app_Ver)) {
                    params.put("app_version",
                            app_Ver);
                }

                if (!TextUtils.isEmpty(sdk_Ver)) {
                    params.put("sdk_version",
                            sdk_Ver);
                }
            }
            String sysVer = DeviceUtils.getOSVersion();
            String deviceModel = DeviceUtils.getDeviceModel();

            if (!TextUtils.isEmpty(sysVer)) {
                params.put("os_version",
                        sysVer);
            }
            if (!TextUtils.isEmpty(deviceModel)) {
                params.put("device_model",
                        deviceModel);
            }

            String abi = DeviceUtils.retrieveDeviceAbi();
            if (!TextUtils.isEmpty(abi)) {
                params.put("device_abi",
                        abi);
            }
        }
        // The callback runs on this background thread, not on the thread that called
        // collectDeviceInfo.
        if (callback != null)
            callback.run();
    }
}
