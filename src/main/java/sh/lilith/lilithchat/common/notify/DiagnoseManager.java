/*
 * Runs a one-shot connection diagnosis as a state machine and pauses the chat client while it
 * runs. startDiagnose stops the client and enters CHECK_CONF, which probes every config host; when
 * the last probe ends, the flow moves on to GET_CONF (fetch and apply config), CHECK_IP (DNS
 * lookup of the IM host), CHECK_IM (echo test against the IM server) and UPLOAD_REPORT. A step
 * with nothing to work with skips ahead. Each step adds lines to a shared text log and posts
 * progress events from 0 to 1. Every background task rechecks diagnoseEnabled and state after its
 * blocking work, so a stop makes stale tasks quit. uploadReport sends the Base64 log with a
 * signature and then calls stopDiagnose, which clears everything and resumes the client.
 */
package sh.lilith.lilithchat.common.notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.facebook.react.bridge.WritableMap;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONObject;

import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.jni.AccessManager;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.jni.NetworkCheckManager;
import sh.lilith.lilithchat.lib.http.HttpClientHolder;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.util.CryptoUtil;
import sh.lilith.lilithchat.lib.util.TimeAgoUtils;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.sdk.EnvConfigManager;
import sh.lilith.lilithchat.sdk.SDKConfigLoader;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.sdk.logger.DeviceInfo;

/**
 * DiagnoseManager
 * 连接诊断manager
 */

public class DiagnoseManager {

    /**
     * Steps in the order they run. Each step method does nothing unless state equals its own
     * value.
     */
    public enum State {
        NONE, //空闲
        CHECK_CONF, //检测所有confserver连通性
        GET_CONF, //获取配置
        CHECK_IP, //检测im dns解析
        CHECK_IM, //检测im server连通性
        UPLOAD_REPORT, //上传诊断结果
    }

    private static DiagnoseManager instance = new DiagnoseManager();

    public static DiagnoseManager getInstance() {
        return instance;
    }

    private DiagnoseManager() {
    }

    /**
     * Report text appended from several worker threads, which StringBuffer's synchronized methods
     * allow. It is cleared at start and on stop.
     */
    private StringBuffer log = new StringBuffer();
    /**
     * Volatile because it is written on one thread and read by worker tasks. appendLog drops text
     * while it is false.
     */
    private volatile boolean diagnoseEnabled = false;
    private NetworkCheckManager networkChecker = NetworkCheckManager.getInstance();

    /**
     * Volatile for the same reason. Every step method and task compares it with its own step
     * before acting.
     */
    private volatile State state = State.NONE;

    //confserver检测结果
    private volatile int successCount = 0;
    //待confserver检测的host
    private volatile LinkedList<String> pendingHosts = new LinkedList<>();

    /**
     * 检测所有confserver连通性
     */
    private void checkConfServers() {
        // Refills the queue under its lock so worker tasks, which take the same lock, never see a
        // half-filled list.
        synchronized (pendingHosts) {
            pendingHosts.clear();
            pendingHosts.addAll(SdkSettings.envHosts);
            successCount = 0;
        }
        // Submits one task per host. Each task takes whichever host is first in the queue, so
        // tasks and hosts are not paired.
        int hostCount = SdkSettings.envHosts.size();
        for (int i = 0; i < hostCount; i++) {
            ThreadManager.execute(new Runnable() {
                @Override
                public void run() {
                    if (state != State.CHECK_CONF || !diagnoseEnabled) {
                        Logger.debug("checkConfServerConnection fail,enablediag=" + diagnoseEnabled);
                        return;
                    }
                    // The whole probe runs while this lock is held, so probes happen one after
                    // another even though they are separate tasks. This also keeps index and
                    // successCount consistent.
                    synchronized (DiagnoseManager.this.pendingHosts) {
                        if (DiagnoseManager.this.pendingHosts.isEmpty()) {
                            return;
                        }
                        String host = DiagnoseManager.this.pendingHosts.removeFirst();
                        // Number of hosts taken so far. For example, with 4 hosts the second
                        // removal leaves 2 pending, so index is 2 and progress is 0.6*2/4 = 0.3.
                        int index = hostCount - DiagnoseManager.this.pendingHosts.size();
                        long duration;
                        try {
                            Uri uri = Uri.parse("https://" + host);
                            duration = NetworkCheckManager.testConnectionNoLoop(
                                    uri.getHost(),
                                    uri.getPort() != -1 ? String.valueOf(uri.getPort()) : uri.getScheme(),
                                    3 * 1000
                            );
                        } catch (Exception e) {
                            e.printStackTrace();
                            duration = -1;
                        }
                        // Rechecked after the blocking probe so a stop during it discards the
                        // result.
                        if (state != State.CHECK_CONF || !diagnoseEnabled) {
                            Logger.debug("checkConfServerConnection fail-2,enablediag=" + diagnoseEnabled);
                            return;
                        }
                        appendLog(String.format("config_check %s connect %s ", host, duration == -1 ? "fail" : "ok"));
                        // A failed probe is marked by -1 and is never offered to
                        // updateFastestHost. A reachable host is offered with its measured
                        // duration.
                        if (duration != -1) {
                            successCount += 1;
                            Pair pair = new Pair<String, Long>(host, duration);
                            networkChecker.updateFastestHost(pair);
                        }
                        publishProgress(0, (0.6 * index) / hostCount);
                        //confserver检测结束以后根据结果进行后续步骤
                        if (DiagnoseManager.this.pendingHosts.size() == 0) {
                            // One reachable config host is enough to try fetching config.
                            // Otherwise the IM check uses the host and port already in settings,
                            // or jumps to the report if none is set.
                            if (successCount > 0) {
                                appendLog(String.format("config_get from %s", networkChecker.getEnvUrl()));
                                publishProgress(0, 0.6);
                                DiagnoseManager.this.state = State.GET_CONF;
                                DiagnoseManager.this.fetchImConfig();
                            } else {
                                appendLog("config_check fail");
                                String host2 = SdkSettings.getInstance().getImHost();
                                int port = SdkSettings.getInstance().getImPort();
                                if (!TextUtils.isEmpty(host2) && port >= 0) {
                                    state = State.CHECK_IP;
                                    checkImServerAddress(host2, port);
                                } else {
                                    state = State.UPLOAD_REPORT;
                                    uploadReport();
                                }
                            }
                            successCount = 0;
                        }
                    }
                }
            });
        }
    }

    /**
     * 拉取配置
     */
    private void fetchImConfig() {
        // Guard shared by every step: a call that arrives after a stop, or after state has moved
        // on, does nothing.
        if (!diagnoseEnabled || state != State.GET_CONF) {
            return;
        }
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                //加载缓存
                long userId = SessionManager.getInstance().getCurrentUser() != null ?
                        SessionManager.getInstance().getCurrentUser().uid : 0;
                SharedPreferences pres = LilithChatInternal.getContext()
                        .getSharedPreferences(EnvConfigManager.class.getName(), Context.MODE_PRIVATE);
                // Values cached under EnvConfigManager's preferences file. They are compared with
                // the fetched config so only changed settings are written back.
                String envId = pres.getString("llc_load_config_env_id_v2", null);
                int accessType = pres.getInt("llc_load_config_access_type_v2", -1);
                String protoVersion = pres.getString("llc_load_config_info_v2_proto_version", null);
                JSONObject postParams = new JSONObject();
                try {
                    postParams.put("env_id", envId);
                    // Sends 0 as the user id when no user is signed in.
                    postParams.put("user_id", userId);
                } catch (Exception je) {
                    je.printStackTrace();
                }

                // Blocking request to the config URL reported by the network checker. A null
                // result is logged as a failure, and the IM check then uses the existing settings.
                SDKConfigLoader.EnvConfig config = SDKConfigLoader.loadConfig(NetworkCheckManager.getInstance().getEnvUrl(), postParams);
                if (!diagnoseEnabled || state != State.GET_CONF) {
                    Logger.debug("getImConfigFromConfServer fail,enablediag=" + diagnoseEnabled);
                    return;
                }
                if (config != null) {
                    //access type不同时更新
                    if (accessType != config.accessType) {
                        // Pushed to AccessManager, the native layer and the preferences only when
                        // it differs from the cached value. A missing cache of -1 counts as
                        // different.
                        AccessManager.getInstance().setAccessType(config.accessType);
                        LilithChatInternal.setAccessType(config.accessType);
                        pres.edit().putInt("llc_load_config_access_type_v2", config.accessType).apply();
                    }
                    if (TextUtils.isEmpty(protoVersion) || !protoVersion.equalsIgnoreCase(config.protoVersion)) {
                        pres.edit().putString("llc_load_config_info_v2_proto_version", config.protoVersion).apply();
                        // Only the exact string "v2" selects protocol version 1. Any other value
                        // maps to 0.
                        if ("v2".equals(config.protoVersion)) {
                            SdkSettings.getInstance().setProtoVersion(1);
                        } else {
                            SdkSettings.getInstance().setProtoVersion(0);
                        }
                        LilithChatInternal.setProtoVersion(SdkSettings.getInstance().getProtoVersion());
                    }
                    //只更新pb地址&port
                    if (config.imConfigs != null) {
                        String currentHost = SdkSettings.getInstance().getImHost();
                        int currentPort = SdkSettings.getInstance().getImPort();
                        if (TextUtils.isEmpty(currentHost) || !currentHost.equalsIgnoreCase(config.imConfigs.get(0).imHost)
                                || currentPort != config.imConfigs.get(0).imPort) {
                            SdkSettings.getInstance().setImHost(config.imConfigs.get(0).imHost);
                            SdkSettings.getInstance().setImPort(config.imConfigs.get(0).imPort);
                        }
                    }
                    if (config.bizConfigs != null) {
                        // Likewise, only the first biz entry becomes the biz host.
                        SdkSettings.getInstance().setBizHost(config.bizConfigs.get(0));
                    }
                    // Applies the host lists and saves the whole config as the new snapshot
                    // whenever one was fetched, even if no single setting above changed.
                    EnvConfigManager.getInstance().applyHostLists(config);
                    //用新的配置更新snapshot
                    EnvConfigManager.getInstance().saveConfigToPrefs(config);
                }
                appendLog(String.format("config_get :%s", config == null ? "fail" : config.toString()));

                // Read back from settings, so these are the fetched values when a config arrived
                // and the earlier values otherwise.
                String host = SdkSettings.getInstance().getImHost();
                int port = SdkSettings.getInstance().getImPort();

                publishProgress(0, 0.7);
                // A missing host or a negative port skips straight to the report.
                if (!TextUtils.isEmpty(host) && port >= 0) {
                    state = State.CHECK_IP;
                    checkImServerAddress(host, port);
                } else {
                    state = State.UPLOAD_REPORT;
                    uploadReport();
                }
            }
        });
    }

    /**
     * 检测im server连通性
     */
    private void checkImServer() {
        if (!diagnoseEnabled || state != State.CHECK_IM) {
            return;
        }
        // Read on the caller's thread before the task runs, so later settings changes do not
        // affect this probe.
        final String imHost = SdkSettings.getInstance().getImHost();
        final int imPort = SdkSettings.getInstance().getImPort();

        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                long duration;
                // The result encodes the outcome, as the logging below shows: -1 means connected
                // but the echo failed, -2 means the echo was sent but got no reply, 0 means no
                // connection, and any other value is success. The limit is 3000 ms.
                duration = NetworkCheckManager.testImServerAccessible(
                        imHost,
                        String.valueOf(imPort),
                        3 * 1000
                );
                if (!diagnoseEnabled || state != State.CHECK_IM) {
                    Logger.debug("checkImServerConnection fail,enablediag=" + diagnoseEnabled);
                    return;
                }
                if (duration == -1) {
                    appendLog(String.format(Locale.getDefault(), "socket_connect ok, ip: %s ,port:%d", imHost, imPort));
                    appendLog(String.format(Locale.getDefault(), "send_echo failed, proto:%d ", SdkSettings.getInstance().getProtoVersion()));
                } else if (duration == -2) {
                    appendLog(String.format(Locale.getDefault(), "socket_connect ok, ip: %s ,port:%d", imHost, imPort));
                    appendLog(String.format(Locale.getDefault(), "send_echo ok,receive response fail, proto:%d ", SdkSettings.getInstance().getProtoVersion()));
                } else if (duration == 0) {
                    appendLog(String.format(Locale.getDefault(), "socket_connect fail, ip: %s ,port:%d", imHost, imPort));
                } else {
                    //success
                    appendLog(String.format(Locale.getDefault(), "socket_connect ok, ip: %s ,port:%d", imHost, imPort));
                    appendLog(String.format(Locale.getDefault(), "send_echo ok,receive response ok,proto:%d", SdkSettings.getInstance().getProtoVersion()));
                }
                // Every outcome, pass or fail, goes on to the report.
                state = State.UPLOAD_REPORT;
                publishProgress(0, 0.9);
                uploadReport();
            }
        });
    }

    /**
     * dns解析im地址
     */
    private void checkImServerAddress(final String host, final int port) {
        // Runs on the calling thread, which is the worker task of the previous step, so the DNS
        // lookup blocks that task.
        if (!diagnoseEnabled || state != State.CHECK_IP) {
            Logger.debug("checkImServerNetworkAddress fail,enablediag=" + diagnoseEnabled);
            return;
        }
        try {
            InetAddress address = InetAddress.getByName(host);
            appendLog(String.format("config_dns_parse host: %s ,ip:%s ", host, address.getHostAddress()));
            publishProgress(0, 0.8);
            if (!TextUtils.isEmpty(address.getHostAddress())) {
                state = State.CHECK_IM;
                checkImServer();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A failed lookup skips the IM check and reports what has been gathered so far.
            state = State.UPLOAD_REPORT;
            appendLog(String.format(Locale.getDefault(), "config_dns_parse fail,host: %s,port:%d", host, port));
            uploadReport();
        }
    }

    private void uploadReport() {
        if (!diagnoseEnabled || state != State.UPLOAD_REPORT) {
            Logger.debug("uploadDiagnoseReport fail,enablediag=" + diagnoseEnabled);
            return;
        }
        // Moves state to NONE before the blocking upload, so a repeated call returns at the guard.
        state = State.NONE;
        try {
            // Encodes the log as UTF-8 and then Base64. The same string goes into both the body
            // and the signature.
            String infoBase64 = new String(Base64.encode(log.toString().getBytes("utf-8"), Base64.DEFAULT), "utf-8");
            JSONObject postParams = new JSONObject();
            int accessType = AccessManager.getInstance().getAccessType();
            postParams.put("accessType", accessType);
            long uid = SessionManager.getInstance().getCurrentUser().uid;
            postParams.put("uid", uid);
            // Seconds since the epoch.
            long timestamp = System.currentTimeMillis() / 1000;
            postParams.put("timestamp", timestamp);
            String version = String.valueOf(4006004);
            postParams.put("version", version);
            postParams.put("info", infoBase64);
            // Signs the constant prefix followed by accessType, uid, timestamp, version and info,
            // concatenated in that order. The receiver must rebuild the same string to verify it.
            String sign = CryptoUtil.sign("SIGN_SALT_PLACEHOLDER" + accessType + uid + timestamp + version + infoBase64);
            postParams.put("signature", sign);
            Request request = new Request.Builder()
                    .url("http://im-diag.example:8080/diag/upload")
                    .post(RequestBody.create(MediaType.parse("application/json"), postParams.toString()))
                    .build();
            // Synchronous call that blocks the current worker thread.
            Response response = HttpClientHolder.getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                byte[] bytes = response.body().bytes();
                String responseStr = new String(bytes, "utf-8");
                Logger.debug("uploadDiagnoseReport response:" + responseStr);
                JSONObject jsonObject = new JSONObject(responseStr);
                // Status 1 with progress 1 marks a finished upload. Status -1 carries the server's
                // data field as the description.
                if ("ok".equals(jsonObject.optString("ret"))) {
                    publishProgress(1, 1);
                } else {
                    publishProgress(-1, 0, jsonObject.optString("data"));
                }
            } else {
                response.close();
                publishProgress(-1, 0, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            publishProgress(-1, 0, "");
            Logger.debug("uploadDiagnoseReport error:" + e.getMessage());
        }
        // Reached on success and on failure, so every diagnosis that gets here resumes the client
        // and clears the log.
        stopDiagnose();
    }

    private void publishProgress(int status, double progress) {
        publishProgress(status, progress, "");
    }

    /**
     * Posts a map with status (0 running, 1 done, -1 failed, as used in this class), progress from
     * 0 to 1 and, only when non-empty, the text under the key despcription.
     */
    private void publishProgress(int status, double progress, String despcription) {
        WritableMap writableMap = ReactMapFactory.createMap();
        try {
            writableMap.putInt("status", status);
            writableMap.putDouble("progress", progress);
            if (!TextUtils.isEmpty(despcription)) {
                writableMap.putString("despcription", despcription);
            }
            MessageDispatcher.getInstance().post(MessageEvent.MessageType.DIAGNOSE_UPLOAD_PROGRESS_CHANGED, writableMap);
        } catch (Exception je) {
            je.printStackTrace();
        }
    }

    /**
     * Ignored while a diagnosis is running. The log is reset on the caller's thread. A worker then
     * stops the chat client before setting the flag and entering CHECK_CONF, so no step runs while
     * the client is still active.
     */
    public void startDiagnose() {
        if (diagnoseEnabled) {
            return;
        }
        if (log.length() > 0) {
            log.delete(0, log.length());
        }
        log.append("==== diagnose start==== \n");
        appendLog(String.format("user:%d,platform:android,os:%s,model:%s\n", SessionManager.getInstance().getCurrentUser().uid, DeviceInfo.getOsVersion(), DeviceInfo.getDeviceModel()));
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                LilithChatInternal.stop();
                diagnoseEnabled = true;
                state = State.CHECK_CONF;
                checkConfServers();
            }
        });

    }

    /**
     * Does nothing when no diagnosis is running. The flag and state are cleared first so tasks
     * still working see them and quit. Queue clearing and resuming the client happen later on a
     * worker thread.
     */
    public void stopDiagnose() {
        if (!diagnoseEnabled) {
            return;
        }
        diagnoseEnabled = false;
        if (log.length() > 0) {
            log.delete(0, log.length());
        }
        state = State.NONE;
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                // Takes the same lock as the probes, so it waits for a probe in progress to finish
                // before clearing.
                synchronized (DiagnoseManager.this.pendingHosts) {
                    DiagnoseManager.this.pendingHosts.clear();
                    successCount = 0;
                }
                LilithChatInternal.resume();
            }
        });
    }

    /**
     * Prefixes each line with the current time formatted by TimeAgoUtils. Text is dropped when no
     * diagnosis is active.
     */
    public void appendLog(String log) {
        if (!diagnoseEnabled) {
            return;
        }
        String logLine = String.format("%s %s \n", TimeAgoUtils.formatTime(System.currentTimeMillis()), log);
        this.log.append(logLine);
    }
}
