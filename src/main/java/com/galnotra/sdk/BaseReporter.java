/*
 * Base class for event reporters that keeps a back reference to a ReportCenter set through
 * setOwner. Each lifecycle and report entry point first asks the SDK singleton which process it
 * runs in, and forwards only in the matching one. onCreate and onDestroy are final and pick the
 * SDK-process or main-process hook. The final varargs report methods turn up to five strings into
 * a keyed map and pass it to the overridable Map overload. Subclasses override the Map overloads
 * and the empty hooks.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 事件上报接口, onCreate的时候初始化
 */
public abstract class BaseReporter implements Lifecycle {
    protected static final String EVENT_NAME_KEY = "new_event_name";
    /**
     * Map keys for event values: EVENT_VALUE1_KEY to EVENT_VALUE5_KEY match positions 0 to 4 of
     * the varargs given to report.
     */
    protected static final String EVENT_VALUE1_KEY = "event_value1";
    protected static final String EVENT_VALUE2_KEY = "event_value2";
    protected static final String EVENT_VALUE3_KEY = "event_value3";
    protected static final String EVENT_VALUE4_KEY = "event_value4";
    protected static final String EVENT_VALUE5_KEY = "event_value5";

    /**
     * Back reference set by setOwner; it stays null until then, and getOwner returns it as is.
     */
    private ReportCenter ownerCenter;

    /**
     * 根据当前进程调用子类中的初始化工作
     */
    @Override
    public final void onCreate() {
        // The SDK-process check comes first, so a process for which both checks hold runs only the
        // SDK hook; a process matching neither runs nothing.
        if (LilithSDK.getInstance().isSDKProcess()) {
            onCreateInSdkProcess();
        } else if (LilithSDK.getInstance().isMainProcess()) {
            onCreateInMainProcess();
        }
    }

    public abstract void onCreateInSdkProcess();

    public abstract void onCreateInMainProcess();

    @Override
    public final void onDestroy() {
        if (LilithSDK.getInstance().isSDKProcess()) {
            onDestroyInSdkProcess();
        } else if (LilithSDK.getInstance().isMainProcess()) {
            onDestroyInMainProcess();
        }
    }

    /**
     * Empty by default so subclasses override only the teardown they need; within this class, the
     * final onDestroy is the only caller.
     */
    protected void onDestroyInSdkProcess() {
    }

    protected void onDestroyInMainProcess() {
    }

    public final void setOwner(ReportCenter ownerCenter) {
        this.ownerCenter = ownerCenter;
    }

    public final ReportCenter getOwner() {
        return ownerCenter;
    }

    /**
     * Maps positional values to fixed keys: index i goes under event_valueN with N = i + 1. Null
     * or empty strings are skipped without shifting later ones, so ("a", "", "c") gives
     * {event_value1=a, event_value3=c}. A null or empty array gives an empty map, never null.
     */
    private Map<String, String> buildEventValues(String[] eventValues) {
        // LinkedHashMap keeps the keys in slot order for the subclass that reads them.
        Map<String, String> eventValueMap = new LinkedHashMap<String, String>();
        if (eventValues != null && eventValues.length > 0) {
            for (int i = 0; i < eventValues.length; i++) {
                String s = eventValues[i];
                switch (i) {
                    case 0:
                        if (!TextUtils.isEmpty(s))
                            eventValueMap.put(EVENT_VALUE1_KEY, s);
                        break;
                    case 1:
                        if (!TextUtils.isEmpty(s))
                            eventValueMap.put(EVENT_VALUE2_KEY, s);
                        break;
                    case 2:
                        if (!TextUtils.isEmpty(s))
                            eventValueMap.put(EVENT_VALUE3_KEY, s);
                        break;
                    case 3:
                        if (!TextUtils.isEmpty(s))
                            eventValueMap.put(EVENT_VALUE4_KEY, s);
                        break;
                    case 4:
                        if (!TextUtils.isEmpty(s)) {
                            eventValueMap.put(EVENT_VALUE5_KEY, s);
                        }
                        break;
                    // Only five slots exist, so a sixth or later value ends the loop and those
                    // values are dropped.
                    default:
                        return eventValueMap;
                }
            }
        }
        return eventValueMap;
    }

    public void reportRegister() {
    }

    public void reportLogin() {
    }

    public void reportInit() {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }

    public void reportBeginLogin(int loginFailCount, String thirdPtnUserId) {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }

    public void reportEndLogin(int loginFailCount, String thirdPtnUserId, String loginResult, boolean isAuto) {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }

    public void reportDownload(String bizStatus, int resumeCount, String downloadType, String errorMsg, boolean cdnFailed) {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }

    public void reportPrePay() {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }

    public void reportPayFailed() {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }

    public void reportPaySuccess() {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }

    public void reportErrorLog(String error_log) {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }

    public void reportGetVersion() {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
    }

    /**
     * Final entry point for SDK-process reports: outside that process it returns before any map is
     * built, otherwise it hands the built map to the overridable overload below.
     */
    public final void report(String category, String action, String... eventValues) {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
        report(category, action, buildEventValues(eventValues));
    }

    /**
     * Override point for SDK-process reports, and the default drops the event; values may be empty
     * but is never null when the call comes from the varargs form.
     */
    public void report(String category, String action, Map<String, String> values) {
    }

    /**
     * Same as report, but the label and revenue amount are passed through unchanged.
     */
    public final void reportWithRevenue(String category, String action, String label, double revenue, String... eventValues) {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
        reportWithRevenue(category, action, label, revenue, buildEventValues(eventValues));
    }

    public void reportWithRevenue(String category, String action, String label, double revenue, Map<String, String> values) {
    }

    /**
     * Mirror of report for the main process: it forwards only when the main-process check holds.
     */
    public final void reportInMainProcess(String category, String action, String... eventValues) {
        if (!LilithSDK.getInstance().isMainProcess()) {
            return;
        }
        reportInMainProcess(category, action, buildEventValues(eventValues));
    }

    public void reportInMainProcess(String category, String action, Map<String, String> values) {
    }

    public final void reportWithRevenueInMainProcess(String category, String action, String label, double value, String... eventValues) {
        if (!LilithSDK.getInstance().isMainProcess()) {
            return;
        }
        reportWithRevenueInMainProcess(category, action, label, value, buildEventValues(eventValues));
    }

    public void reportWithRevenueInMainProcess(String category, String action, String label, double value, Map<String, String> values) {
    }

    /**
     * Resume and pause forwarding run only in the SDK process, and reportResume and reportPause
     * receive the bundle untouched.
     */
    public final void doOnResume(Bundle bundle) {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
        reportResume(bundle);
    }

    public void reportResume(Bundle bundle) {
    }

    public final void doOnPause(Bundle bundle) {
        if (!LilithSDK.getInstance().isSDKProcess()) {
            return;
        }
        reportPause(bundle);
    }

    public void reportPause(Bundle bundle) {
    }

    public void reportLoginInMainProcess(User user) {
    }

    public void reportRegisterInMainProcess(User user) {
    }

    public void onActivityCreate(Activity activity) {
    }

    public void onActivityNewIntent(Activity activity, Intent data) {

    }

    public void onSaveState(Bundle outState) {
    }

    public void onRestoreState(Bundle savedInstanceState) {
    }

    /**
     * Activity resume and pause forwarding run only in the main process and call the protected
     * hooks below.
     */
    public final void doOnResumeInMainProcess(Activity activity) {
        if (!LilithSDK.getInstance().isMainProcess()) {
            return;
        }
        onResumeInMainProcess(activity);
    }

    protected void onResumeInMainProcess(Activity activity) {

    }

    public final void doOnPauseInMainProcess(Activity activity) {
        if (!LilithSDK.getInstance().isMainProcess()) {
            return;
        }
        onPauseInMainProcess(activity);
    }

    protected void onPauseInMainProcess(Activity activity) {

    }
}
