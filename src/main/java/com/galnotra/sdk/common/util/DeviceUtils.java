/*
 * Static helpers that read device facts from Android services and build the ids used to identify a
 * device. Lookups that can fail return "" or null instead of throwing. Two fallback ids are
 * created when first needed and kept in the "lilith_sdk_device" preferences: one for a missing or
 * shared Android id, and one, after setStatusToOddDevice, for a flagged device.
 */
package com.galnotra.sdk.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Device facts and the ids the SDK signs a device in with.
 */
public class DeviceUtils {
    /**
     * One preferences file holds the odd-device flag and both saved ids.
     */
    private static final String PREFS = "lilith_sdk_device";
    private static final String KEY_ODD_DEVICE = "odd_device";
    private static final String KEY_ODD_DEVICE_ID = "odd_device_id";
    private static final String KEY_EMULATOR_ID = "emulator_id";
    // The id that many emulators and some old devices share.
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The telephony device id (IMEI), "" without the permission or a phone. */
    @SuppressWarnings("MissingPermission")
    public static String getDeviceId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A device without telephony may give no service or a null id, and both turn into "".
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getMacAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            // Returns "" when there is no Wi-Fi service, no connection info or no address.
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    /** The Android id; where it is missing or the one emulators share, a random id kept for this install. */
    public static String getEmulatorCompatUniqueId(Context context) {
        String id = getAndroidId(context);
        // An empty id and the shared id both fall through to the saved id.
        if (!TextUtils.isEmpty(id) && !SHARED_ANDROID_ID.equals(id)) {
            return id;
        }
        // The first such call creates the id, and later calls return the same one until the app's
        // data is cleared.
        return getSavedId(context, KEY_EMULATOR_ID);
    }

    /** Once the server has called this device odd (setStatusToOddDevice), a random id kept for it; else null. */
    public static String getOddDeviceCompatUniqueId(Context context) {
        // Before the flag is set, this returns null and no id is created.
        if (!prefs(context).getBoolean(KEY_ODD_DEVICE, false)) {
            return null;
        }
        return getSavedId(context, KEY_ODD_DEVICE_ID);
    }

    /** Marks the device as one whose Android id the server does not accept (error 161). */
    public static void setStatusToOddDevice(Context context) {
        // apply writes in the background, but the in-memory preferences see the flag at once, so
        // the next call already returns an id.
        prefs(context).edit().putBoolean(KEY_ODD_DEVICE, true).apply();
    }

    public static String getTimezoneName() {
        return TimeZone.getDefault().getID();
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No service, no active network or a failed lookup each give null.
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    /** Language and country, e.g. "en_US". */
    public static String getLocalLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // A locale with no country gives a trailing underscore, as in "en_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /** Total memory in bytes, as text. */
    public static String getTotalRAM(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return String.valueOf(mi.totalMem);
    }

    public static String retrieveDeviceAbi() {
        // The first entry is the most preferred ABI; CPU_ABI is used only when the list is null or
        // empty.
        return Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }

    /**
     * The Google advertising id through Play services' AdvertisingIdClient where the app ships it (looked up by
     * name); "" otherwise. Blocks: call off the main thread.
     */
    public static String getGoogleAdId(Context context) {
        try {
            // Looked up by name so the code compiles and runs without Play services; a missing
            // class throws and ends in "".
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            Object id = info.getClass().getMethod("getId").invoke(info);
            return id == null ? "" : id.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    private static String getSavedId(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(key, null);
        if (id == null) {
            // 32 hex characters: a random UUID with its four dashes removed.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
