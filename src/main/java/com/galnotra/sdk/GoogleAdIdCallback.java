/*
 * Stores the advertising id that Adjust reads into the device info preferences and into the
 * waiting args map, then wakes the threads waiting on INSTANCE_LOCK.
 */
package com.galnotra.sdk;

import android.content.SharedPreferences;

import com.adjust.sdk.OnDeviceIdsRead;

import java.util.Map;

class GoogleAdIdCallback implements OnDeviceIdsRead {

    final LogArgsProcessor owner;
    final SharedPreferences preferences;
    final Map map;

    GoogleAdIdCallback(LogArgsProcessor arg, SharedPreferences sp, Map args) {
        owner = arg;
        preferences = sp;
        map = args;
    }

    @Override
    public void onGoogleAdIdRead(String googleAdId) {
        preferences.edit().putString("google_aid_new", googleAdId).apply();
        // Must be put before notifyAll: the waiting loop in buildingInstallArgs only exits once
        // this key is present.
        map.put("google_aid_new", googleAdId);
        synchronized (SdkRuntime.INSTANCE_LOCK) {
            SdkRuntime.INSTANCE_LOCK.notifyAll();
        }
    }
}
