/*
 * Background half of the bridge's get_device_info call. It adds the advertising id to the JSON
 * already filled on the calling thread, then posts DeviceInfoCallbackTask to the main looper so
 * the reply reaches the WebView on the UI thread.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.galnotra.sdk.common.util.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceInfoThread2 extends Thread {
    final SdkWebBridge bridge;
    final JSONObject deviceInfo;
    final Activity activity;
    final WebViewBridge.WebViewReceiver callback;

    DeviceInfoThread2(SdkWebBridge bridge, JSONObject deviceInfo, Activity activity, WebViewBridge.WebViewReceiver callback) {
        this.bridge = bridge;
        this.deviceInfo = deviceInfo;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The activity is passed on exactly as the bridge returned it and may be null.
        String googleAID = DeviceUtils.getGoogleAdId(activity);
        try {
            deviceInfo.put("google_aid", googleAID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new com.galnotra.sdk.DeviceInfoCallbackTask(this));
    }
}
