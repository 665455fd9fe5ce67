/*
 * Sends SDK events to the Facebook app events logger, renaming events and parameters through an
 * optional JSON config read from the asset lilith_sdk_fb_report.json. Either process callback
 * initializes the Facebook SDK if needed, creates the logger and loads that config. Only the
 * SDK-process path also activates the app and registers a Firebase token as the push id. Reports
 * build a name and Bundle through buildEventParams and are dropped while the logger is null. On
 * resume in the main process and on a new intent it asks for a deferred app link, which
 * DeferredDeepLinkHandler hands to the owning report center.
 */
package com.galnotra.sdk.base.report.facebook;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.galnotra.sdk.BaseReporter;
import com.galnotra.sdk.DeferredDeepLinkHandler;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.ReportCenter;
import com.galnotra.sdk.common.util.AppUtils;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * used to use the facebook report data
 *
 */

public class FacebookReporter extends BaseReporter {

    /**
     * Null until a create callback runs with a non-null application; both report methods check it.
     */
    private AppEventsLogger appEventsLogger;
    /**
     * Stays null when the asset is missing, empty or not valid JSON; events then go out under the
     * incoming names.
     */
    private JSONObject eventConfig;

    @Override
    public void onCreateInSdkProcess() {
        Application application = LilithSDK.getInstance().getApplication();
        if (application == null) return;
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(application);
        }
        // Only this process activates the app with Facebook; the main-process setup skips this
        // step.
        AppEventsLogger.activateApp(application);
        appEventsLogger = AppEventsLogger.newLogger(application);
        String strConfig = AppUtils.readStringFromAssets(application, "lilith_sdk_fb_report.json");
        if (!TextUtils.isEmpty(strConfig)) {
            try {
                eventConfig = new JSONObject(strConfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Any failure in Firebase setup or token lookup is printed and does not stop the reporter.
        try {
            FirebaseApp.initializeApp(application);
            String token = FirebaseInstanceId.getInstance().getToken();
            AppEventsLogger.setPushNotificationsRegistrationId(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateInMainProcess() {
        Application application = LilithSDK.getInstance().getApplication();
        if (application == null) return;
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(application);
        }
        try {
            appEventsLogger = AppEventsLogger.newLogger(application);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        String strConfig = AppUtils.readStringFromAssets(application, "lilith_sdk_fb_report.json");
        if (!TextUtils.isEmpty(strConfig)) {
            try {
                eventConfig = new JSONObject(strConfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A deferred link is fetched only while the report center holds no deep link yet, so an
     * existing link is never overwritten. The SDK process gets the game's new intent without an
     * activity, so the fetch uses the application.
     */
    private void fetchDeferredLink() {
        ReportCenter reportCenter = getOwner();
        if (reportCenter != null && reportCenter.getDeepLinkUri() == null) {
            AppLinkData.fetchDeferredAppLinkData(LilithSDK.getInstance().getApplication(),
                    new DeferredDeepLinkHandler(this, reportCenter));
        }
    }

    @Override
    protected void onResumeInMainProcess(Activity activity) {
        // Runs on every resume, but the fetch itself only happens while no deep link is held yet.
        fetchDeferredLink();
    }

    @Override
    public void onActivityNewIntent(Activity activity, Intent intent) {
        fetchDeferredLink();
    }

    /**
     * Resolves the outgoing name and parameters. A configured event may rename itself with
     * "alias", map incoming values onto configured names by position and add typed "default"
     * entries. Any other event copies its non-empty pairs under their own names.
     */
    private EventParams buildEventParams(String eventName, Map<String, String> eventParams) {
        Bundle params = new Bundle();
        if ((eventConfig != null) && (eventConfig.has(eventName))) {
            // event config
            JSONObject jsonEvent = eventConfig.optJSONObject(eventName);
            eventName = jsonEvent.optString("alias", eventName);
            JSONArray jsonParams = jsonEvent.optJSONArray("params");
            if (eventParams != null && !eventParams.isEmpty()) {
                if (jsonParams != null && jsonParams.length() > 0) {
                    // Use the parameter name given by the configuration file
                    int idx = 0;
                    for (String key : eventParams.keySet()) {
                        if (TextUtils.isEmpty(key)) { ++idx; continue; }
                        String value = eventParams.get(key);
                        // The length check comes before the empty-value check, so once the
                        // configured names run out, all remaining entries are dropped.
                        if (idx >= jsonParams.length()) break;
                        if (TextUtils.isEmpty(value)) { ++idx; continue; }
                        params.putString(jsonParams.optString(idx, key), value);
                        ++idx;
                    }
                } else {
                    // Use the same parameter name as the incoming
                    for (String key : eventParams.keySet()) {
                        String value = eventParams.get(key);
                        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
                            continue;
                        params.putString(key, eventParams.get(key));
                    }
                }
            }
            // Defaults are written after the incoming values, so a default replaces an incoming
            // key of the same name. Values of other JSON types, such as nested objects, are left
            // out.
            JSONObject jsonDefaultParams = jsonEvent.optJSONObject("default");
            if (jsonDefaultParams != null && jsonDefaultParams.length() > 0) {
                Iterator<String> iterator = jsonDefaultParams.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object val = jsonDefaultParams.opt(key);
                    if (val instanceof Boolean)
                        params.putBoolean(key, (Boolean) val);
                    else if (val instanceof Integer)
                        params.putInt(key, (Integer) val);
                    else if (val instanceof Long)
                        params.putLong(key, (Long) val);
                    else if (val instanceof Float)
                        params.putFloat(key, (Float) val);
                    else if (val instanceof Double)
                        params.putDouble(key, (Double) val);
                    else if (val instanceof String)
                        params.putString(key, (String) val);
                }
            }
        } else {
            // Not event config
            // Use the same parameter name as the incoming
            if (eventParams != null && !eventParams.isEmpty()) {
                for (String key : eventParams.keySet()) {
                    if (TextUtils.isEmpty(key) || TextUtils.isEmpty(eventParams.get(key)))
                        continue;
                    params.putString(key, eventParams.get(key));
                }
            }
        }

        EventParams result = new EventParams();
        result.eventName = eventName;
        result.params = params;
        return result;
    }

    @Override
    public void report(String eventName, String param, Map<String, String> eventParams) {
        if (TextUtils.isEmpty(eventName)) return;
        if (appEventsLogger != null) {
            EventParams result = buildEventParams(eventName, eventParams);
            appEventsLogger.logEvent(result.eventName, result.params);
        }
    }

    @Override
    public void reportWithRevenue(String eventName, String param, String currency, double amount, Map<String, String> eventParams) {
        if (TextUtils.isEmpty(eventName)) return;
        if (appEventsLogger != null) {
            EventParams result = buildEventParams(eventName, eventParams);
            // This is an exact, case-sensitive match on the caller's name. The purchase path logs
            // through logPurchase and ignores any alias. Other events keep amount as the value to
            // sum and gain a currency entry.
            if ("Purchase".equals(eventName)) {
                // Currency.getInstance needs a valid ISO 4217 code and throws for anything else.
                appEventsLogger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency), result.params);
            } else {
                result.params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
                appEventsLogger.logEvent(result.eventName, amount, result.params);
            }
        }
    }

    /**
     * Pairs the resolved event name with its Bundle so buildEventParams can return both.
     */
    static class EventParams {
        private String eventName;
        private Bundle params;

        private EventParams() {
        }
    }
}
