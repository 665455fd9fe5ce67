/*
 * Static helpers for the device id, network state, UTC timestamps in one fixed ISO 8601 form, and
 * a map of device and app properties. Formatting and parsing share one pattern, so a string from
 * getISO8601 parses back with parseISO8601; Message.getTimestamp relies on that parser.
 */
package com.teldevo.support.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.teldevo.support.Support;
import com.teldevo.support.fs.Cache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class CommonUtils {

    private static final String ISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private CommonUtils() {
    }

    /**
     * The ANDROID_ID, or a random id kept in the cache where the device has none.
     */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(Support.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null or empty. In that case the first call makes a UUID and stores it
        // under device_id, and later calls return that stored value.
        if (TextUtils.isEmpty(id)) {
            id = Cache.getInstance().get("device_id");
            if (id == null) {
                id = UUID.randomUUID().toString();
                Cache.getInstance().put("device_id", id);
            }
        }
        return id;
    }

    public static boolean getConnectivityStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the service is unavailable or there is no active network.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * UTC with milliseconds, e.g. 2024-05-01T08:30:00.000Z; the fixed width keeps text order the
     * same as time order.
     */
    public static String getISO8601(Date date) {
        return format().format(date);
    }

    public static Date parseISO8601(String date) throws ParseException {
        // Null becomes a ParseException at offset 0, so callers only have to handle one exception
        // type.
        if (date == null) throw new ParseException("null date", 0);
        return format().parse(date);
    }

    public static String getUTCTimestamp() {
        return getISO8601(new Date());
    }

    private static SimpleDateFormat format() {
        // A new formatter is made on every call because SimpleDateFormat keeps mutable state and
        // can't be shared across threads. Locale.US keeps the digits ASCII on any device, and the
        // UTC zone matches the literal Z in the pattern.
        SimpleDateFormat format = new SimpleDateFormat(ISO8601, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static Map<String, String> prepareDeviceProperties() {
        Map<String, String> properties = new HashMap<>();
        Context context = Support.getContext();
        properties.put("platform", "android");
        properties.put("os_version", Build.VERSION.RELEASE);
        properties.put("device_model", Build.BRAND + " " + Build.MODEL);
        // Locale.toString gives forms such as en_US.
        properties.put("locale", Locale.getDefault().toString());
        properties.put("timezone", TimeZone.getDefault().getID());
        properties.put("sdk_version", Support.getVersion());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails, app_version is simply absent from the map.
            properties.put("app_version", info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return properties;
    }
}
