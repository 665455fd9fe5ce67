/*
 * Probes every configured environment host and remembers the fastest reachable one, which
 * getEnvUrl uses to build the environment API URL. checkAllHosts starts one pool task per host.
 * Each task times a native connection test, logs the result and passes a successful time to
 * updateFastestHost. One lock guards the fastest host and a bounded in-memory log, which getLogs
 * hands out as a copy.
 */
package sh.lilith.lilithchat.jni;

import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sh.lilith.lilithchat.common.network.NetworkUtils;
import sh.lilith.lilithchat.im.storage.TripleKey;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.sdk.SDKConfigLoader;
import sh.lilith.lilithchat.sdk.SdkSettings;

public class NetworkCheckManager {

    public static final NetworkCheckManager INSTANCE = new NetworkCheckManager();

    public static NetworkCheckManager getInstance() {
        return INSTANCE;
    }

    private final Lock lock = new ReentrantLock();
    private Pair<String, Long> fastestHost;
    private List<TripleKey<String, Long, Boolean>> hostResults = new ArrayList<TripleKey<String, Long, Boolean>>();
    private List<TripleKey<SDKConfigLoader.IMConfigModel, Long, Boolean>> imConfigResults = new ArrayList<TripleKey<SDKConfigLoader.IMConfigModel, Long, Boolean>>();
    private List<String> logs = new ArrayList<String>();

    private NetworkCheckManager() {
    }

    /**
     * Returns at once without probing when no connection is reported. Otherwise results arrive
     * later as the tasks finish, so getEnvUrl can still return the fallback host right after this
     * call.
     */
    public void checkAllHosts() {
        if (!NetworkUtils.isNetworkConnected(LilithChatInternal.getContext())) {
            return;
        }

        for (final String host : SdkSettings.envHosts) {
            ThreadManager.execute(new Runnable() {
                @Override
                public void run() {
                    Uri uri = Uri.parse("https://" + host);
                    // An explicit port is passed as digits; otherwise the scheme takes its place.
                    // For example, "h:8443" gives "8443" and "h" gives "https".
                    long time = testConnection(uri.getHost(),
                            uri.getPort() != -1 ? String.valueOf(uri.getPort()) : uri.getScheme());
                    String message = String.format(Locale.getDefault(), "checkIMConfig host = %s, time = %d", host, time);
                    Logger.debug(message);
                    addLog(message);
                    // A time of -1 marks a failed test, which never competes for fastest.
                    if (time != -1) {
                        Pair<String, Long> fastest = new Pair<String, Long>(host, time);
                        updateFastestHost(fastest);
                    }
                }
            });
        }
    }

    public String getEnvUrl() {
        lock.lock();
        try {
            return "https://" + (fastestHost != null ? fastestHost.first : SdkSettings.envHosts.get(0)) + "/api/im/env";
        } finally {
            lock.unlock();
        }
    }

    public void addLog(String msg) {
        lock.lock();
        try {
            // The oldest line is dropped once the list is over 200 entries, so it never holds more
            // than 201.
            if (logs.size() > 200) {
                logs.remove(0);
            }
            logs.add(msg);
        } finally {
            lock.unlock();
        }
    }

    public List<String> getLogs() {
        lock.lock();
        try {
            return new ArrayList<String>(logs);
        } finally {
            lock.unlock();
        }
    }

    public void updateFastestHost(final Pair<String, Long> newFastest) {
        if (newFastest == null)
            return;

        lock.lock();
        try {
            // Only a strictly smaller time replaces the current host, so on a tie the host that
            // reported first stays.
            if (fastestHost == null || newFastest.second < fastestHost.second) {
                fastestHost = newFastest;
            }
        } finally {
            lock.unlock();
        }

    }

    public static native long testConnection(String host, String port);

    public static native long testConnectionNoLoop(String host, String port, int count);

    public static native long testImServerAccessible(String host, String port, int second);

}
