/*
 * Reads facts about the host app and its environment from Android's package manager, resources,
 * assets, manifest meta-data, the installed APK file and the process table. Nearly every method is
 * static and stateless, and most return null, false, zero or a given default instead of throwing
 * when the context is missing or a lookup fails, logging the exception stack. The generic
 * getConfigValue is the shared path for typed resource values: the SDK version, game ID, open ID
 * and typed overloads all delegate to it. getRealName is the one method that works only on its
 * arguments, parsing a JSON event mapping. getOpenId alone depends on outside state, the current
 * user held by the SDK singleton.
 */
package com.galnotra.sdk.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Pair;

import com.galnotra.sdk.LilithSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>应用相关的工具方法</p>
 *
 */
public class AppUtils
{

    /**
     * 获取app的版本号
     *
     * @param context 上下文句柄
     * @return 应用版本号
     */
    public static final int getVersionCode(final Context context)
    {
        // Zero doubles as the "unknown" value, returned for a null context or a failed package
        // lookup, so callers cannot tell it apart from a real version code of 0.
        int versionCode = 0;

        if (context == null)
        {
            return versionCode;
        }

        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info != null)
                versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 根据包名获取对应应用的版本号名
     *
     * @param context 上下文句柄
     * @return 应用版本号名
     */
    public static final String getVersionName(final Context context)
    {
        // Stays null for a null context, a failed lookup, or a package with no version name set.
        String versionName = null;

        if (context == null)
        {
            return versionName;
        }

        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info != null)
                versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * 获取当前sdk版本的版本代号
     *
     * @param context 上下文句柄
     * @return sdk版本的版本代号
     */
    public static final int getSDKVersionCode(final Context context)
    {
        // Looked up as an integer resource, so a missing resource gives 0 rather than an
        // exception.
        return getConfigValue(context, "lilith_sdk_version_code", Integer.class, 0);
    }

    /**
     * 获取当前sdk版本的版本名称
     *
     * @param context 上下文句柄
     * @return sdk版本的版本名称
     */
    public static final String getSDKVersionName(final Context context)
    {
        // Looked up as a string resource; null when the resource is absent.
        return getConfigValue(context, "lilith_sdk_version_name", String.class, null);
    }

    /**
     * 获取sdk配置参数
     *
     * @param context 上下文句柄
     * @param key     参数键
     * @param defVal  默认值
     * @return 参数值
     */
    public static final String getConfigValue(final Context context, final String key, final String defVal)
    {
        return getConfigValue(context, key, String.class, defVal);
    }

    /**
     * 获取sdk配置参数
     *
     * @param context 上下文句柄
     * @param key     参数键
     * @param defVal  默认值
     * @return 参数值
     */
    public static final boolean getConfigValue(final Context context, final String key, final boolean defVal)
    {
        // Unboxing the generic result is safe here: the generic method swaps a null result for
        // defVal, and a boxed primitive default is never null.
        return getConfigValue(context, key, Boolean.class, defVal);
    }

    /**
     * 获取sdk配置参数
     *
     * @param context 上下文句柄
     * @param key     参数键
     * @param defVal  默认值
     * @return 参数值
     */
    public static final int getConfigValue(final Context context, final String key, final int defVal)
    {
        return getConfigValue(context, key, Integer.class, defVal);
    }

    /**
     * 支持String,Integer,Long,Boolean类型的配置项
     *
     * @param context 上下文句柄
     * @param key     参数键
     * @param clazz   配置项的类型
     * @param defVal  默认值
     * @param <T>     指定类型
     * @return 配置项
     */
    public static final <T> T getConfigValue(final Context context, final String key, Class<T> clazz, final T defVal)
    {
        // Maps the requested Java type to an Android resource type name; any other class leaves
        // this null.
        String resourceType = null;
        // Both Integer and Long map to the "integer" resource type. The read below produces a Long
        // when Long.class is asked for and an Integer otherwise.
        if (clazz != null)
        {
            if (String.class.isAssignableFrom(clazz))
            {
                resourceType = "string";
            } else if (Integer.class.isAssignableFrom(clazz) || Long.class.isAssignableFrom(clazz))
            {
                resourceType = "integer";
            } else if (Boolean.class.isAssignableFrom(clazz))
            {
                resourceType = "bool";
            }
        }

        // This check runs before the context and key checks, so an unsupported class such as
        // Double throws even when the context is null.
        if (TextUtils.isEmpty(resourceType))
            throw new IllegalArgumentException("return type not valid...");

        if (context == null || TextUtils.isEmpty(key))
        {
            return defVal;
        }

        Resources resources = context.getResources();
        // getIdentifier returns 0 when no resource of that name and type exists in the app
        // package, which the next check turns into defVal.
        int id = resources.getIdentifier(key, resourceType, context.getPackageName());

        if (id <= 0)
        {
            return defVal;
        }

        T result = null;
        try
        {
            // A resource found by getIdentifier can still throw NotFoundException on read; the
            // catch below logs it and leaves result null.
            if ("string".equals(resourceType))
            {
                final String val = resources.getString(id);
                //noinspection unchecked
                result = (T) val;
            } else if ("integer".equals(resourceType))
            {
                //noinspection unchecked
                if (Long.class.isAssignableFrom(clazz))
                    result = (T) Long.valueOf(resources.getInteger(id));
                else
                    result = (T) Integer.valueOf(resources.getInteger(id));
            } else if ("bool".equals(resourceType))
            {
                //noinspection unchecked
                result = (T) Boolean.valueOf(resources.getBoolean(id));
            }
        } catch (Resources.NotFoundException e)
        {
            e.printStackTrace();
        }

        // Covers both a caught read failure and any path that set nothing, so callers always get
        // defVal, never a half-read value.
        if (result == null)
        {
            result = defVal;
        }

        return result;
    }


    /**
     * 从AndroidMenifest.xml文件中获取指定key的meta-data值。
     * 注意：key对应的类型必须与返回类型匹配。
     *
     * @param context     上下文句柄
     * @param key         Menifest文件中meta-data项的key值
     * @param resultClass 返回值的类型，Boolean、Integer、String三种类型中一种
     * @param def         默认值，无法读取应用信息时返回
     * @param <T>         Boolean、Integer、String三种类型中一种
     * @return meta-data值，key不存在时返回null
     */
    public static final <T> T getMetaValue(Context context, String key, Class<T> resultClass, T def)
    {
        // def is returned only here and when package info cannot be read; once meta-data exists, a
        // missing key returns null instead of def.
        if (context == null || TextUtils.isEmpty(key))
        {
            return def;
        }

        try
        {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The cast is unchecked, so a stored value of another type surfaces as a
            // ClassCastException where the caller uses it, not inside this method.
            if (null != appInfo && null != appInfo.metaData)
            {
                //noinspection unchecked
                return (T) appInfo.metaData.get(key);
            }

        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return def;
    }

    /**
     * @param context 上下文句柄
     * @return Application app名称
     */
    public static final String getAppName(final Context context)
    {
        try
        {
            String appName = null;
            if (context == null)
            {
                return appName;
            }
            // Flag 0 is enough because only the label is needed; a NameNotFoundException falls
            // through to the null return at the end.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            if (info != null)
            {
                CharSequence sequence = context.getPackageManager().getApplicationLabel(info);
                if (sequence != null)
                {
                    appName = sequence.toString();
                }
            }
            return appName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * @param context  上下文句柄
     * @param filename asset文件名
     * @return 将asset文件里的内容读取为String
     */
    public static final String readStringFromAssets(final Context context, final String filename)
    {

        if (context == null || filename == null)
        {
            return null;
        }

        BufferedReader r = null;

        try
        {
            // InputStreamReader without a charset decodes with the platform default charset.
            r = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));
            StringBuilder sb = new StringBuilder();
            int size;
            char buffer[] = new char[8094];
            // read returns -1 at end of stream, ending the loop; an empty asset yields an empty
            // string, not null.
            while ((size = r.read(buffer)) > 0)
            {
                sb.append(buffer, 0, size);
            }
            return sb.toString();
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            try
            {
                if (r != null)
                    r.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }


    /**
     * <p>获取当前构建的渠道ID<br>
     * 渠道ID存放在/asset/channel.properties文件中，当开发者/CP打包时需要将channel.properties填充其中打包进apk<br></p>
     *
     * @param context 上下文句柄
     * @return 渠道ID
     */
    public static final String getChannelID(final Context context)
    {
        if (context == null)
        {
            return null;
        }

        InputStream inputStream = null;
        try
        {
            inputStream = context.getAssets().open("channel.properties");
            Properties prop = new Properties();
            // Properties.load parses key=value lines as ISO-8859-1.
            prop.load(inputStream);
            // Null when the asset exists but has no channel_id entry; an absent asset also ends in
            // null through the IOException path.
            return prop.getProperty("channel_id", null);
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 根据包名获取对应应用的gameID
     *
     * @param context 上下文句柄
     * @return gameID
     */
    public static final String getGameID(final Context context)
    {
        return getConfigValue(context, "lilith_sdk_game_id", null);
    }

    /**
     * Finds the entry in a JSON array whose cpEventName equals eventName and returns its mapped
     * event name plus a token for the given partnerType; null when nothing matches or the JSON
     * cannot be parsed.
     */
    public static Pair<String, String> getRealName(String json, String eventName, int partnerType)
    {
        Pair<String, String> returnValue = null;

        try
        {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // The loop does not break, so with duplicate cpEventName entries the last match
                // wins.
                if (eventName.equals(jsonObject.getString("cpEventName")))
                {
                    String realName = "";
                    String token = "";
                    // 3: Adjust, 13: Firebase
                    if (partnerType == 3)
                    {
                        realName = jsonObject.getString("adjustEventName");
                        token = jsonObject.getString("adjustToken");
                    } else if (partnerType == 13)
                    {
                        realName = jsonObject.getString("firebaseEventName");
                    } else
                    {
                        realName = jsonObject.getString("adjustEventName");
                    }

                    // A match missing any required key throws JSONException, caught below, so the
                    // result stays at the last complete match, or null.
                    returnValue = new Pair<String, String>(realName, token);
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Loads the dap.properties asset and returns exactly three entries; a missing asset or read
     * failure gives null.
     */
    public static final Map<String, String> getDapInfo(final Context context)
    {
        if (context == null)
        {
            return null;
        }

        InputStream inputStream = null;
        try
        {
            inputStream = context.getAssets().open("dap.properties");
            Properties prop = new Properties();
            prop.load(inputStream);
            Map<String, String> dapMap = new HashMap<>();
            // The map always holds these three keys, but a key missing from the file maps to null.
            dapMap.put("aos_channel", prop.getProperty("aos_channel"));
            dapMap.put("aos_adid", prop.getProperty("aos_adid"));
            dapMap.put("game_id", prop.getProperty("game_id"));
            return dapMap;
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * <p>获取App当前的语言</p>
     *
     * @param context 上下文句柄
     * @return 当前使用的语言
     */
    public static final Locale getAppLocale(final Context context)
    {
        if (context != null)
        {
            Resources resources = context.getResources();
            if (resources != null)
            {
                Configuration configuration = resources.getConfiguration();
                if (configuration != null)
                {
                    // Configuration.locale is read directly; any null along the chain falls back
                    // to the JVM default locale.
                    Locale locale = configuration.locale;
                    if (locale != null)
                    {
                        return locale;
                    }
                }
            }
        }

        return Locale.getDefault();
    }

    /**
     * <p>返回App主Activity的信息</p>
     *
     * @param context 上下文句柄
     * @return App主Activity的信息
     */
    public static final ActivityInfo getMainActivityInfo(final Context context)
    {
        if (context == null)
        {
            return null;
        }


        // Limiting the intent to this package makes the query return only the app's own launcher
        // activities.
        Intent startIntent = new Intent();
        startIntent.setPackage(context.getPackageName());
        startIntent.setAction(Intent.ACTION_MAIN);
        startIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> mResolves = context.getPackageManager().queryIntentActivities(startIntent, 0);
        ActivityInfo activityInfo = null;

        if (mResolves != null && !mResolves.isEmpty())
        {
            // With several launcher activities, the first one the package manager returns is
            // chosen.
            ResolveInfo info = mResolves.get(0);
            if (info != null)
            {
                activityInfo = info.activityInfo;
            }
        }

        return activityInfo;
    }

    /**
     * <p>获取APK包的注释信息</p>
     *
     * @param context 上下文句柄
     * @return APK包的注释信息
     */
    public static final String getApkComment(final Context context)
    {
        // Reads a trailing comment block from the installed APK, laid out as [zip comment-length
        // field][comment bytes][2-byte length]. For example, if the last two bytes read 10, the
        // method seeks to length-14 and expects the zip comment-length field there to be 12.
        if (context == null)
        {
            return null;
        }
        RandomAccessFile apkFile = null;

        String apkPath = context.getPackageCodePath();

        if (TextUtils.isEmpty(apkPath))
        {
            return null;
        }

        try
        {
            apkFile = new RandomAccessFile(apkPath, "r");
            // the last two bytes of the zip end record hold the comment length (little endian)
            apkFile.seek(apkFile.length() - 2L);
            // Java reads shorts big-endian, so reverseBytes turns the little-endian value into its
            // real number.
            short s = Short.reverseBytes(apkFile.readShort());
            // The short is signed, so lengths above 32767 read as negative and are rejected here
            // along with zero.
            if (s <= 0)
                return null;
            apkFile.seek(apkFile.length() - s - 2L - 2L);
            short s1 = Short.reverseBytes(apkFile.readShort());
            // The zip comment length must count the payload plus its own 2-byte trailer; any other
            // value means the APK lacks this layout and null is returned.
            if (s1 == s + 2)
            {
                byte[] commentBytes = new byte[s];
                // The file pointer sits right after the length field, so these s bytes are exactly
                // the payload, stopping before the trailer.
                apkFile.read(commentBytes);
                // Decoded with the platform default charset.
                String comment = new String(commentBytes);
                return comment;
            }
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (apkFile != null)
                try
                {
                    apkFile.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
        }
        return null;
    }

    /**
     * @param context 上下文句柄
     * @return 当前是否处于debug模式下
     */
    public static final boolean isDebuggable(final Context context)
    {

        if (context == null)
            return false;

        ApplicationInfo info = context.getApplicationInfo();
        if (info == null)
        {
            return false;
        }

        // Masks out the debuggable bit from the manifest flags.
        return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
    }


    /**
     * <p>检查应用是否存在</p>
     *
     * @param context     上下文句柄
     * @param packageName 需要检查存在的包名
     * @return 是否存在应用
     */
    public static final boolean isPackageInstalled(final Context context, final String packageName)
    {

        if (context == null || TextUtils.isEmpty(packageName))
            return false;

        PackageManager packageManager = context.getPackageManager();

        boolean result = false;

        try
        {
            // Any installed package name resolves; NameNotFoundException is the only signal of
            // absence here.
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info != null)
                result = true;
        } catch (PackageManager.NameNotFoundException e)
        {
            result = false;
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Gets the current process name, first from the kernel's cmdline file for this pid and, if
     * that gives nothing, from the running process list.
     */
    @SuppressWarnings("deprecation")
    public static final String getRunningProcessName(Context context)
    {
        String processName = null;

        int pid = android.os.Process.myPid();

        // try to get process name
        File file = new File("/proc/" + pid + "/cmdline");
        BufferedReader bufferedReader = null;
        try
        {
            bufferedReader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();

            int c = -1;

            // cmdline separates arguments with NUL bytes and read returns 0 for a NUL, so the loop
            // keeps only the first argument, the process name, and also stops at end of file.
            while ((c = bufferedReader.read()) > 0)
            {
                sb.append((char) c);
            }

            // An empty read leaves processName null so the fallback below runs.
            if (sb.length() > 0)
            {
                processName = sb.toString();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // get process name from AM
        if (processName == null && context != null)
        {
            // Reached only when the file read failed or was empty; the list is scanned for the
            // entry whose pid matches this process.
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
            if (runningApps != null && !runningApps.isEmpty())
            {
                for (ActivityManager.RunningAppProcessInfo appProcessInfo : runningApps)
                {
                    if (appProcessInfo != null && appProcessInfo.pid == pid)
                    {
                        processName = appProcessInfo.processName;
                        break;
                    }
                }
            }
        }

        return processName;
    }

    public static String getOpenId(final Context context)
    {
        // Needs the SDK singleton to have a current user; the ID is the configured app ID and the
        // user's numeric uid joined by a hyphen, for example "abc" and 42 give "abc-42".
        String uid = Long.toString(LilithSDK.getInstance().queryCurrentUser().getAppUid());
        return getConfigValue(context, "lilith_sdk_daike_app_id", null) + "-" + uid;
    }
}
