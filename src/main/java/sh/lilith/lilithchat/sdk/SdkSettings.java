/*
 * Holds process-wide SDK settings in one lazily created instance: IM, biz and server hosts,
 * protocol version, server name, md5 and flags that other SDK code reads and writes. Within this
 * class only the protocol version is persisted in shared preferences. The constructor restores it,
 * and setProtoVersion stores it and posts a delayed MESSAGE_PROTO_CHANGED event when it changes.
 * Static helpers return the fixed SDK version string and turn the configured version into a
 * number.
 */
package sh.lilith.lilithchat.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.locale.LocaleHelper;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.thread.ThreadManager;

public class SdkSettings {

    /**
     * EnvConfigManager rotates through these hosts on retries, picking the index as its retry
     * count modulo the list size.
     */
    public static final List<String> envHosts;

    static {
        List<String> hosts = new ArrayList<>();
        hosts.add("imenv.service.example");
        hosts.add("imenv-bak.service.example");

        envHosts = hosts;
    }

    public boolean enabled = true;

    public boolean testMode = false;
    public boolean debugMode = false;
    public boolean logEnabled = false;
    public boolean offline = false;
    public boolean connected = false;

    public boolean switched = false;
    /**
     * A per-instance value set through setRetryCount, separate from EnvConfigManager's static
     * retry counter.
     */
    public int retryCount = 0;
    public boolean showTranslation = false;
    public int shareMessageType;
    public boolean autoReconnect = false;
    public boolean forceRefresh = false;



    public JSONArray imConfigArray;
    public JSONArray bizConfigArray;
    private String imHost;
    private int imPort;
    private String serverHost;
    private String bizHost;
    private String version;
    /**
     * Built when the instance is created, from the fixed SDK version, giving "LilithChat_4.6.4".
     */
    private String agentName = String.format(Locale.getDefault(), "LilithChat_%s", getSdkVersion());
    /**
     * Holds 0 or 1 as set by EnvConfigManager, where "v2" maps to 1.
     */
    private int protoVersionCode;

    private String serverName;
    private String md5;

    private static SdkSettings instance;

    /**
     * Requires LilithChatInternal to already have a context; with no stored value the proto
     * version starts at 0.
     */
    private SdkSettings() {
        Context ctx = LilithChatInternal.getContext();
        SharedPreferences pref = ctx.getSharedPreferences(SdkSettings.class.getName(), Context.MODE_PRIVATE);
        if (pref.contains("llc_proto_version")) {
            this.protoVersionCode = pref.getInt("llc_proto_version", 0);
        } else {
            this.protoVersionCode = 0;
        }
    }

    public static SdkSettings getInstance() {
        if (instance == null) {
            synchronized (SdkSettings.class) {
                if (instance == null) {
                    instance = new SdkSettings();
                }
            }
        }

        return instance;

    }

    public String getAgentName() {
        return agentName;
    }

    public String getImHost() {
        return imHost;
    }

    public void setImHost(String imHost) {
        this.imHost = imHost;
    }

    public int getImPort() {
        return imPort;
    }

    public void setImPort(int imPort) {
        this.imPort = imPort;
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public String getBizHost() {
        return bizHost;
    }

    public void setBizHost(String bizHost) {
        this.bizHost = bizHost;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getProtoVersion() { return this.protoVersionCode; }

    public void setProtoVersion(int protoVersionCode) {
        // Compared before the assignment so that a notification goes out only on a real change,
        // for example 0 to 1.
        boolean needToNotify = this.protoVersionCode != protoVersionCode;

        this.protoVersionCode = protoVersionCode;

        Context ctx = LilithChatInternal.getContext();

        // The value is written on every call, even when unchanged.
        ctx.getSharedPreferences(SdkSettings.class.getName(), Context.MODE_PRIVATE)
            .edit()
            .putInt("llc_proto_version", protoVersionCode)
            .apply();

        if (needToNotify) {
            // 版本号发生变化，通知更新
            ThreadManager.executeDelayed(3000, new Runnable() {
                @Override
                public void run() {
                    MessageDispatcher.getInstance().post(MessageEvent.MessageType.MESSAGE_PROTO_CHANGED, protoVersionCode);
                }
            });
        }
    }

    public static String getSdkVersion() {
        return String.format(Locale.getDefault(),"%d.%d.%d", 4,
            6, 4);
    }

    // "major.minor.patch" -> major * 1000000 + minor * 1000 + patch
    public static int getVersionCode() {
        // For example "2.15.3" gives 2000000 + 15000 + 3 = 2015003, and "2" gives 2000000. A null
        // or empty version, or one with four or more parts, gives 0, and a non-numeric part makes
        // Integer.valueOf throw NumberFormatException.
        String version = getInstance().version;
        if (version == null || version.length() == 0) {
            return 0;
        }

        int verCode = 0;
        String[] vers = version.split("\\.");

        if (vers.length == 1) {
            verCode = Integer.valueOf(vers[0]) * 1000000;
        } else if (vers.length == 2) {
            verCode = Integer.valueOf(vers[0]) * 1000000 + Integer.valueOf(vers[1]) * 1000;
        } else if (vers.length == 3) {
            verCode = Integer.valueOf(vers[0]) * 1000000 + Integer.valueOf(vers[1]) * 1000 + Integer.valueOf(vers[2]);
        }

        return verCode;

    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * The chat's language (the saved one, else the system's), e.g. "en".
     */
    public String getLanguage() {
        return LocaleHelper.getSavedLocale(LilithChatInternal.getContext()).getLanguage();
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
