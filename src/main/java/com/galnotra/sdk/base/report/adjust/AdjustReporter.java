/*
 * Sends game events to the Adjust SDK from the SDK process, and onCreateInSdkProcess must run
 * first. It builds the Adjust configuration from app config values, starts Adjust, and starts two
 * one-second timers whose tasks receive this reporter. It also caches the device identifiers that
 * wrapEvent later attaches to each tracked event. The static accessors take the reporter
 * explicitly, so code outside the instance can read and set adid, oaid and the attribution timer.
 */
package com.galnotra.sdk.base.report.adjust;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.galnotra.sdk.AdjustAttributionListener;
import com.galnotra.sdk.AdjustAttributionTimerTask;
import com.galnotra.sdk.BaseReporter;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.OaidTimerTask;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.UserSessionManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.Map;
import java.util.Timer;

public class AdjustReporter extends BaseReporter {

    /**
     * Config value giving the event token used for registration; it stays null when not
     * configured, which turns reportRegister into a no-op.
     */
    private String activationEvent;
    private String adid;
    /**
     * Null until setOaid is called, so events tracked before that carry no oaid parameter.
     */
    private String oaid;
    private String macAddress;
    private String androidId;
    private Timer timer;

    public static String getAdid(AdjustReporter reporter) {
        return reporter.adid;
    }

    public static String setAdid(AdjustReporter reporter, String adid) {
        reporter.adid = adid;
        return adid;
    }

    public static String setOaid(AdjustReporter reporter, String oaid) {
        reporter.oaid = oaid;
        return oaid;
    }

    public static Timer getTimer(AdjustReporter reporter) {
        return reporter.timer;
    }

    public static String getOaid(AdjustReporter reporter) {
        return reporter.oaid;
    }

    @Override
    public void onCreateInMainProcess() {
    }

    @Override
    public void onCreateInSdkProcess() {
        // Without an application nothing is configured, Adjust is not started and the identifier
        // fields stay null.
        Application application = LilithSDK.getInstance().getApplication();
        if (application == null) {
            return;
        }

        String token = AppUtils.getConfigValue(application,
                "lilith_sdk_adjust_app_token",
                String.class, null);
        // The token is null when the config value is missing, and it is passed to AdjustConfig
        // unchanged.
        AdjustConfig config = new AdjustConfig(application, token, AdjustConfig.ENVIRONMENT_PRODUCTION);
        // Delays the start of the first Adjust session by 0.2 seconds.
        config.setDelayStart(0.2);
        config.setOnAttributionChangedListener(new AdjustAttributionListener(this));
        config.setLogLevel(LogLevel.ERROR);

        String secret = AppUtils.getConfigValue(application,
                "lilith_sdk_adjust_app_secrets", String.class, null);
        // 配置密钥
        if (!TextUtils.isEmpty(secret)) {
            // The value must hold at least five comma-separated fields, each parsing as a long. A
            // non-numeric field throws NumberFormatException, which is caught and printed so
            // creation continues.
            String[] secrets = secret.split(",");
            if (secrets != null && secrets.length >= 5) {
                try {
                    long secretId = Long.parseLong(secrets[0]);
                    long info1 = Long.parseLong(secrets[1]);
                    long info2 = Long.parseLong(secrets[2]);
                    long info3 = Long.parseLong(secrets[3]);
                    long info4 = Long.parseLong(secrets[4]);
                    // adjust-android 4.11.4, the version served, has no AdjustConfig.setAppSecret:
                    // the secret is checked here but can't be applied.
                    LogUtils.w("AdjustReporter", "app secret " + secretId + " not applied");
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }

        activationEvent = AppUtils.getConfigValue(SdkRuntime.getInstance().getContext(),
                "lilith_sdk_report_adjust_activation", null);

        Adjust.onCreate(config);

        // Kept in a field so getTimer can return it. The attribution task starts at once and
        // repeats every 1000 ms.
        timer = new Timer();
        // 每隔一秒钟执行一次归因检查任务
        timer.schedule(new AdjustAttributionTimerTask(this), 0, 1 * 1000);

        // The oaid task starts after 500 ms, repeats every 1000 ms, and receives its own timer
        // timer1 along with the application.
        Timer timer1 = new Timer();
        // 每隔一秒钟获取一次oaid
        timer1.schedule(new OaidTimerTask(this,application,timer1), 500, 1 * 1000);

        // Read once here and attached to every later event by wrapEvent.
        androidId = DeviceUtils.getAndroidId(application);
        macAddress = DeviceUtils.getMacAddress(application);

        // 将渠道信息作为会话回调参数
        Map<String, String> dapInfo = AppUtils.getDapInfo(application);
        // The three channel keys are added whatever values the map holds for them.
        if (dapInfo != null) {
            Adjust.addSessionCallbackParameter("aos_channel", dapInfo.get("aos_channel"));
            Adjust.addSessionCallbackParameter("aos_adid", dapInfo.get("aos_adid"));
            Adjust.addSessionCallbackParameter("game_id", dapInfo.get("game_id"));
        }

        try {
            // A SecurityException from getDeviceId, thrown when the phone-state permission is
            // missing, is caught and printed so creation still completes. An empty or null IMEI is
            // not added.
            TelephonyManager manager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = null;
            if (manager != null) {
                imei = manager.getDeviceId();
            }
            if (!TextUtils.isEmpty(imei)) {
                Adjust.addSessionCallbackParameter("imei", imei);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroyInSdkProcess() {

    }

    /**
     * The game activity's launch or new intent (ReportCenter.onNewIntent); its deep link goes to Adjust.
     */
    @Override
    public void onActivityNewIntent(Activity activity, Intent inviteIntent) {
        if(inviteIntent != null){
            Adjust.appWillOpenUrl(inviteIntent.getData());
        }
    }

    @Override
    public void report(String eventName, String eventToken, Map<String, String> params) {
        // Both a name and a token are required: the token identifies the Adjust event, and the
        // name travels as the new_event_name callback parameter.
        if(TextUtils.isEmpty(eventName) || TextUtils.isEmpty(eventToken)) {
            return;
        }

        AdjustEvent event = new AdjustEvent(eventToken);
        event.addCallbackParameter("new_event_name", eventName);
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                String value = params.get(key);
                // Pairs with an empty key or value are skipped, so params {"level":"5","zone":""}
                // adds only level=5.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    event.addCallbackParameter(key, value);
                }
            }
        }

        wrapEvent(event);

        Adjust.trackEvent(event);
    }

    @Override
    public void reportWithRevenue(String eventName, String eventToken, String currency,
            double revenue, Map<String, String> params) {
        if(TextUtils.isEmpty(eventName) || TextUtils.isEmpty(eventToken)) {
            return;
        }
        AdjustEvent event = new AdjustEvent(eventToken);
        event.addCallbackParameter("new_event_name", eventName);
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                String value = params.get(key);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    event.addCallbackParameter(key, value);
                }
            }
        }
        // Params are filtered the same way as in report. Revenue and currency are set on the event
        // before the identifiers are added.
        event.setRevenue(revenue, currency);
        wrapEvent(event);
        Adjust.trackEvent(event);
    }

    @Override
    public void reportResume(Bundle params) {
        // Forwarding resume and pause lets Adjust open and close sessions along with the activity.
        Adjust.onResume();
    }

    @Override
    public void reportPause(Bundle params) {
        Adjust.onPause();
    }

    private void wrapEvent(AdjustEvent event) {
        if (event == null) return;
        event.addCallbackParameter("android_id", androidId);
        event.addCallbackParameter("mac_address", macAddress);
        // A null or empty oaid is left out, while android_id and mac_address are added whatever
        // their values.
        if(oaid!=null && !"".equals(oaid)) {
            event.addCallbackParameter("oaid", oaid);
        }

        Log.d("adjustreport","wrapEvent=="+oaid);
    }

    @Override
    public void reportRegister() {
        if(activationEvent != null) {
            UserSessionManager um = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
            User user = um.getUser();
            // Registration is sent under the name NewReg, using the configured activation token
            // and the current user's app uid as a string.
            this.report("NewReg", this.activationEvent, String.valueOf(user.getAppUid()));
        }
    }


}
