/*
 * Static readers of network, package, hardware and telephony facts used to fill the log rows, each
 * independent and sharing no state. Most return "" instead of throwing when a value is missing or
 * access is refused. getCPUModel returns null in that case, and getNetworkType returns "none".
 * Several methods only forward to DeviceUtils, whose behaviour sets their result.
 */
package com.galnotra.sdk.logger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.galnotra.sdk.common.util.DeviceUtils;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Device and app facts the log rows carry. Values that can't be read are "" (0 for the version code).
 */
public class Info {
    public static NetworkInfo getNetworkInfo(Context context) {
        // A null context gives null without calling DeviceUtils, and getNetworkType reads that
        // null as no connection.
        return context == null ? null : DeviceUtils.getNetworkInfo(context);
    }

    /** "wifi", "mobile" (with the subtype name, e.g. "mobile_LTE"), another type's name, or "none". */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // For example, a connected cellular network with type name "MOBILE" and subtype "LTE"
        // gives "mobile_LTE". The type is lowercased, and the subtype is kept as reported.
        String type = info.getTypeName() == null ? "" : info.getTypeName().toLowerCase();
        // Only mobile networks get the subtype appended, so wifi stays "wifi".
        if (info.getType() == android.net.ConnectivityManager.TYPE_MOBILE && info.getSubtypeName() != null) {
            return type + "_" + info.getSubtypeName();
        }
        return type;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        // A failed lookup also gives 0, so 0 can't be told apart from a real version code of 0.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null from a missing service or from the call itself maps to "".
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    public static String getDeviceModel() {
        return DeviceUtils.getDeviceModel();
    }

    /** "pad" on a large screen, else "phone". */
    public static String getDeviceType(Context context) {
        // The mask keeps only the size bits of screenLayout. SMALL, NORMAL, LARGE and XLARGE are 1
        // to 4, so LARGE and XLARGE give "pad", and an undefined size (0) gives "phone".
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "pad" : "phone";
    }

    public static String getLocalLanguage(Context context) {
        return DeviceUtils.getLocalLanguage(context);
    }

    public static String getOSVersion() {
        return DeviceUtils.getOSVersion();
    }

    public static String getAndroidId(Context context) {
        return DeviceUtils.getAndroidId(context);
    }

    public static String getGoogleAdId(Context context) {
        return DeviceUtils.getGoogleAdId(context);
    }

    public static String getMacAddress(Context context) {
        return DeviceUtils.getMacAddress(context);
    }

    public static String getDeviceId(Context context) {
        return DeviceUtils.getDeviceId(context);
    }

    @SuppressWarnings("MissingPermission")
    public static String getSerialNumber(Context context) {
        try {
            // From API 26 the serial is read through Build.getSerial, which throws a
            // SecurityException without the phone-state permission. The catch turns that into "".
            String serial = Build.VERSION.SDK_INT >= 26 ? Build.getSerial() : Build.SERIAL;
            return serial == null ? "" : serial;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("MissingPermission")
    public static String getIMSI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getSubscriberId also needs the phone-state permission; a refusal throws and ends up
            // as "".
            String imsi = tm == null ? null : tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    /** The "Hardware" (or else "model name") line of /proc/cpuinfo; null where it can't be read. */
    public static String getCPUModel() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            String model = null;
            // The scan returns at the first "Hardware" line, which wins even when a "model name"
            // line came earlier. Otherwise the first "model name" value is kept.
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // Lines without a colon, such as blank separators between processor blocks, are
                // skipped.
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                if ("Hardware".equals(key)) {
                    return line.substring(colon + 1).trim();
                }
                if (model == null && "model name".equals(key)) {
                    model = line.substring(colon + 1).trim();
                }
            }
            // Null when neither key occurs in the file.
            return model;
        } catch (Exception e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            // Flags 0 fetches only the basic fields. Any failure, including a missing package,
            // yields null, and the callers map that to 0 or "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
