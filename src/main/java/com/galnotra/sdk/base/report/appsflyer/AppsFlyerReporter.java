/*
 * Forwards SDK analytics events to the AppsFlyer library. Setup runs only in the main process: it
 * turns on Android ID and IMEI collection, starts tracking with a key from app config and reports
 * a session. Each event's parameters are copied into a new map without empty keys or values.
 * Revenue events also get currency and revenue fields, and a name matching "Purchase" in any case
 * is sent as AppsFlyer's purchase event type.
 */
package com.galnotra.sdk.base.report.appsflyer;

import android.app.Application;
import android.text.TextUtils;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.galnotra.sdk.BaseReporter;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Used to use the appsFlyer report data
 *
 */

public class AppsFlyerReporter extends BaseReporter {

    @Override
    public void onCreateInMainProcess() {
        Application application = LilithSDK.getInstance().getApplication();
        if (application == null) return;
        // Device identifiers are set before tracking starts; a null application above skips all of
        // this setup.
        AppsFlyerLib.getInstance().setCollectAndroidID(true);
        AppsFlyerLib.getInstance().setCollectIMEI(true);
        AppsFlyerLib.getInstance().setAndroidIdData(DeviceUtils.getAndroidId(application));
        AppsFlyerLib.getInstance().setImeiData(DeviceUtils.getDeviceId(application));
        // The key comes from the config entry lilith_sdk_apps_flyer_token and defaults to null
        // when that entry is absent.
        AppsFlyerLib.getInstance().startTracking(application,
                AppUtils.getConfigValue(application, "lilith_sdk_apps_flyer_token", String.class, null));
        AppsFlyerLib.getInstance().reportTrackSession(application.getApplicationContext());
    }

    @Override
    public void onCreateInSdkProcess() {
    }

    @Override
    public void report(String eventName, String param, Map<String, String> eventParams) {
        if (TextUtils.isEmpty(eventName)) return;
        // LinkedHashMap keeps the caller's iteration order for the forwarded parameters.
        Map<String, Object> params = new LinkedHashMap<>();
        if (eventParams != null && !eventParams.isEmpty()) {
            for (String key : eventParams.keySet()) {
                String value = eventParams.get(key);
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
                    continue;
                params.put(key, eventParams.get(key));
            }
        }

        AppsFlyerLib.getInstance().trackEvent(SdkRuntime.getInstance().getContext(), eventName, params);
    }

    @Override
    public void reportWithRevenue(String eventName, String param, String currency, double amount, Map<String, String> eventParams) {
        Map<String, Object> params = new LinkedHashMap<>();
        if (eventParams != null && !eventParams.isEmpty()) {
            for (String key : eventParams.keySet()) {
                String value = eventParams.get(key);
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
                    continue;
                params.put(key, eventParams.get(key));
            }
        }

        // These are put after the copy, so they replace any incoming keys of the same name.
        params.put(AFInAppEventParameterName.CURRENCY, currency);
        params.put(AFInAppEventParameterName.REVENUE, amount);

        // The match ignores case, so "purchase" and "PURCHASE" also map to the purchase type;
        // other names pass through unchanged.
        if ("Purchase".equalsIgnoreCase(eventName)) {
            AppsFlyerLib.getInstance().trackEvent(SdkRuntime.getInstance().getContext(), AFInAppEventType.PURCHASE, params);
        } else {
            AppsFlyerLib.getInstance().trackEvent(SdkRuntime.getInstance().getContext(), eventName, params);
        }
    }
}
