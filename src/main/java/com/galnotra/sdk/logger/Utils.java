/*
 * Static helpers for the logger: they convert between Bundles and string maps, locate and measure
 * the external-storage log directory, build a UTC time string, read the app's version name and
 * code, and find the current process name. The helpers do not call one another. getSDCardLogPath
 * needs ApplicationHolder to hold an Application, and getRunningProcessName uses its Context only
 * for the fallback lookup.
 */
package com.galnotra.sdk.logger;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Utils {
    /**
     * Copies only String-valued entries; values of any other type are dropped, and a null bundle
     * yields null rather than an empty map.
     */
    static Map<String, String> bundleToStringMap(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                map.put(key, (String) value);
            }
        }
        return map;
    }
    /**
     * Entries with null values are left out, and a null map yields null.
     */
    static Bundle stringMapToBundle(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (String key : map.keySet()) {
            String value = map.get(key);
            if (value != null) {
                bundle.putString(key, value);
            }
        }
        return bundle;
    }

    static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns null while ApplicationHolder holds no Application. The path is built from the
     * external storage root and the package name; it is not created here.
     */
    static String getSDCardLogPath() {
        Application app = ApplicationHolder.getInstance().get();
        if (app != null) {
            return Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + app.getPackageName() + "/lilith_sdk/log";
        }
        return null;
    }

    /**
     * Sums file lengths recursively through subdirectories. A null or missing file counts as 0, as
     * does a directory whose listFiles returns null.
     */
    static long getFileSize(File f) {
        long size = 0;
        if (f != null && f.exists()) {
            if (!f.isDirectory()) {
                size = f.length();
            } else {
                File files[] = f.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        size += Utils.getFileSize(file);
                    }
                }
            }
        }
        return size;
    }

    /**
     * Picks the entry with the oldest lastModified time. The search starts from the current time,
     * so entries stamped at or after now are never chosen. Returns null for an empty directory, a
     * non-directory or a missing path.
     */
    static File getFirstFile(File f) {
        if (f != null && f.exists() && f.isDirectory()) {
            File first = null;
            long firstTime = System.currentTimeMillis();
            File files[] = f.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file != null && file.exists()) {
                        long t = file.lastModified();
                        if (t < firstTime) {
                            first = file;
                            firstTime = t;
                        }
                    }
                }
            }
            return first;
        } else {
            return null;
        }
    }

    /**
     * Builds the current UTC time as "yyyy-MM-dd HH:mm:ss" by shifting the local calendar back by
     * its zone and daylight offsets. For example, a +8 hour zone (28,800,000 ms) turns local
     * 12:00:00 into 04:00:00.
     */
    public static String getUTCTimeStr() {
        DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuffer UTCTimeBuffer = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
        int year = cal.get(Calendar.YEAR);
        String month = String.format("%02d", cal.get(Calendar.MONTH) + 1);
        String day = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
        String hour = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
        String minute = String.format("%02d", cal.get(Calendar.MINUTE));
        String second = String.format("%02d", cal.get(Calendar.SECOND));
        UTCTimeBuffer.append(year).append("-").append(month).append("-").append(
                day);
        UTCTimeBuffer.append(" ").append(hour).append(":").append(minute).append(":").append(second);
        // The parse only checks the built string against the pattern and its result is discarded;
        // if parsing fails, null is returned.
        try
        {
            dateFormatter.parse(UTCTimeBuffer.toString());
            return UTCTimeBuffer.toString();
        }
        catch (ParseException pe)
        {
            pe.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an empty string when the version name is null or empty, or when the package lookup
     * throws.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            if (versionName != null && versionName.length() > 0)
                return versionName;
            else
                return "";
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    /**
     * Returns 0 when the package cannot be found.
     */
    public static int getLocalVersion(Context ctx){
        int versionCode = 0;
        try {
            PackageInfo pInfo = ctx.getApplicationContext().getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Reads /proc/<pid>/cmdline first. The loop stops at the first NUL byte (read returns 0) or at
     * end of file (-1), so only the first NUL-separated argument is kept.
     */
    public static final String getRunningProcessName(Context ctx)
    {
        String processName = null;
        int pid = android.os.Process.myPid();
        File file = new File("/proc/" + pid + "/cmdline");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = reader.read()) > 0) {
                sb.append((char) c);
            }
            if (sb.length() > 0) {
                processName = sb.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Falls back to the ActivityManager process list, matching on this pid. The result stays
        // null when ctx is null, the list is empty, or no entry matches.
        if (processName == null)
        {
            if (ctx != null)
            {
                ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();

                if ((procList == null) || procList.isEmpty())
                {
                    return processName;
                }

                for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procList)
                {
                    if (runningAppProcessInfo == null)
                    {
                        continue;
                    }

                    if (runningAppProcessInfo.pid == pid)
                    {
                        processName = runningAppProcessInfo.processName;
                        break;
                    }
                }
            }
        }
        return processName;
    }

}
