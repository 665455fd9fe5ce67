/*
 * Stand-in for the AppsFlyer SDK 4.x (com.appsflyer:af-android-sdk, not served by Maven Central here). It is
 * not the attribution service: it keeps the settings it is given and records each tracked session and event
 * in memory (events: "name params"), which is what the service would receive.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public final List<String> events = new ArrayList<>();
    public String devKey;
    public boolean collectAndroidId;
    public boolean collectImei;
    public String androidId;
    public String imei;
    public int sessions;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setCollectAndroidID(boolean collect) {
        collectAndroidId = collect;
    }

    public void setCollectIMEI(boolean collect) {
        collectImei = collect;
    }

    public void setAndroidIdData(String id) {
        androidId = id;
    }

    public void setImeiData(String id) {
        imei = id;
    }

    public void startTracking(Application application, String key) {
        devKey = key;
    }

    public void reportTrackSession(Context context) {
        if (devKey != null) {
            sessions++;
        }
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> values) {
        if (devKey != null) {
            synchronized (events) {
                events.add(eventName + " " + values);
            }
        }
    }
}
