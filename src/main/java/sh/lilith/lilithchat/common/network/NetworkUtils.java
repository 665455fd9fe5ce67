/*
 * Classifies the active connection as a NetworkType, caches the result in a static field and
 * reports changes. getNetworkType reads ConnectivityManager and maps mobile subtypes to 2G, 3G, 4G
 * or 5G, with a WAP variant where the APN says so. It then records the APN and operator name on
 * the chosen constant. onNetworkStateChanged, driven by the broadcast receiver, forces a fresh
 * reading, passes the ordinal to native code and posts NETWORK_STATE_CHANGED through the
 * dispatcher.
 */
package sh.lilith.lilithchat.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.log.Logger;

public class NetworkUtils {
    /**
     * Holds the last classification, which later calls return unchanged unless a refresh is
     * forced.
     */
    private static NetworkType currentType;

    public static NetworkType getNetworkType(Context context) {
        return getNetworkType(context, false);
    }

    public static NetworkType getNetworkType(Context context, boolean forceRefresh) {
        // The cached result is returned unless forceRefresh is set; the first call always
        // classifies.
        if (!forceRefresh && currentType != null)
            return currentType;

        NetworkInfo netInfo = null;
        // Stays UNAVAILABLE when disconnected, when classification throws, and when the connection
        // is neither Wi-Fi nor mobile.
        NetworkType netType = NetworkType.UNAVAILABLE;
        try {
            boolean isConnected = isNetworkConnected(context);
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null)
                netInfo = manager.getActiveNetworkInfo();
            // The connected check and the info lookup are separate calls; any exception along the
            // way drops to the catch and leaves UNAVAILABLE.
            if (isConnected) {
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    netType = NetworkType.WIFI;
                if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    switch (netInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                        case 19: // LTE carrier aggregation
                            netType = NetworkType.NET_4G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_NR:
                            netType = NetworkType.NET_5G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            // Example: a UMTS link whose extra info contains "wap" becomes WAP_3G,
                            // and otherwise NET_3G.
                            netType = isWapApn(netInfo.getExtraInfo()) == true ? NetworkType.WAP_3G : NetworkType.NET_3G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            netType = isWapApn(netInfo.getExtraInfo()) == true ? NetworkType.WAP_2G : NetworkType.NET_2G;
                            break;
                        default:
                            String subtypeName = netInfo.getSubtypeName();
                            // Unknown subtypes are sorted by their subtype name, and anything not
                            // matched counts as 2G.
                            if ("TD-SCDMA".equalsIgnoreCase(subtypeName) || "WCDMA".equalsIgnoreCase(subtypeName) || "CDMA2000".equalsIgnoreCase(subtypeName)) {
                                netType = NetworkType.NET_3G;
                            } else {
                                netType = NetworkType.NET_2G;
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Wi-Fi gets a fixed APN label; otherwise the APN is recorded whenever network info
        // exists, even for UNAVAILABLE.
        if (netType == NetworkType.WIFI) {
            netType.setApn("wifi");
        } else if (netInfo != null) {
            String apnName = getApnName(netInfo);
            netType.setApn(apnName);
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = "";
        if (telephonyManager != null) {
            operatorName = telephonyManager.getNetworkOperatorName();
        }
        // An empty or missing operator name is stored as "unknown".
        netType.setOperatorName(TextUtils.isEmpty(operatorName) ? "unknown" : operatorName);
        // The result is cached even after a failure, so non-forced calls keep returning
        // UNAVAILABLE until the next refresh.
        currentType = netType;
        return netType;
    }

    private static String getApnName(NetworkInfo info) {
        String extraInfo = info.getExtraInfo();
        // For mobile links the extra info holds the APN; when it is null, the subtype name is used
        // instead.
        return extraInfo == null ? info.getSubtypeName() : extraInfo;
    }

    public static boolean isWapApn(String apn) {
        // Case-sensitive substring test for lowercase "wap"; null gives false.
        return apn != null && apn.contains("wap");
    }

    /**
     * 是否有网络
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context, a missing service or any exception all count as not connected.
        if (context != null) {
            try {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                return info != null && info.isConnected();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static void onNetworkStateChanged(Context context) {
        // forceRefresh bypasses the cache so the stored type reflects the new state.
        NetworkType type = getNetworkType(context, true);
        Logger.log(">>>>>>>>>net state changed: " + type.getName() + ",ordinal:" + type.ordinal());
        // The native layer receives the ordinal, so reordering NetworkType constants changes the
        // value it gets.
        LilithChatInternal.setNetworkType(type.ordinal());
        // Listeners get 0 for UNAVAILABLE and 1 for any other type.
        int intType = type.ordinal() == NetworkType.UNAVAILABLE.ordinal() ? 0 : 1;
        // Priority 2 sorts after events posted with the default priority 1.
        MessageDispatcher.getInstance().post(MessageEvent.MessageType.NETWORK_STATE_CHANGED, Integer.valueOf(intType), 2);
    }
}
