/*
 * Reads device details: the Android ID, an identifier from DeviceIdProvider, and the CPU ABIs. ABI
 * lookup uses Build.SUPPORTED_ABIS on API 21 and above and the ro.product.cpu.abilist property
 * below that; failures come back as null rather than exceptions.
 */
package sh.lilith.lilithchat.lib.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DeviceUtil {

    /**
     * 获取Android ID，context为空时返回null。
     */
    public static final String getAndroidId(Context context) {
        if (context == null) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取设备标识，获取失败时返回null。
     */
    public static final String getDeviceId(Context context) {
        // Any exception from DeviceIdProvider is printed and swallowed, so callers only see null.
        DeviceIdProvider.Info info = null;
        try {
            info = DeviceIdProvider.getInfo(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (info != null) {
            return info.getId();
        }
        return null;
    }

    /**
     * 获取CPU 支持的ABI，首先获取默认的ABI，如果SDK版本大于等于21，则返回支持列表中的第一个ABI。
     */
    public static final String getCpuAbi() {
        String defAbi = Build.CPU_ABI;
        if (Build.VERSION.SDK_INT >= 21) {
            List<String> supportedAbis = getSupportedAbis();
            // Build.CPU_ABI stays the result when the list is empty.
            if (supportedAbis != null && !supportedAbis.isEmpty()) {
                defAbi = supportedAbis.get(0);
            }
        }
        return defAbi;
    }

    /**
     * 通过属性 ro.product.cpu.abilist 获取CPU 支持的ABI List，获取不到时返回null。
     */
    public static final List<String> getCpuAbiList() {
        // ro.product.cpu.abilist
        String abiString = SystemPropertyUtil.get("ro.product.cpu.abilist");
        if (abiString != null) {
            // Entries are trimmed and lower-cased, so "arm64-v8a, x86" gives [arm64-v8a, x86]; an
            // empty property gives one empty string because split returns [""].
            String[] abis = abiString.split(",");
            if (abis != null && abis.length > 0) {
                List<String> abiList = new ArrayList<String>();
                for (String abi : abis) {
                    if (abi != null) {
                        abiList.add(abi.trim().toLowerCase());
                    }
                }
                return abiList;
            }
        }
        return null;
    }

    /**
     * 如果SDK版本大于等于21，则返回Build.SUPPORTED_ABIS；否则通过属性 ro.product.cpu.abilist 获取。
     */
    public static final List<String> getSupportedAbis() {
        if (Build.VERSION.SDK_INT >= 21) {
            return Arrays.asList(Build.SUPPORTED_ABIS);
        } else {
            return getCpuAbiList();
        }
    }

}
