/*
 * Loads the chat environment config for one env id, first from a copy cached in shared preferences
 * and then from the network. startConfigLoad creates the single configTask, whose body runs
 * refreshEnvConfig on a background thread. refreshEnvConfig applies a complete cached config at
 * once, fetches a fresh one through SDKConfigLoader, pushes it into SdkSettings, AccessManager,
 * LilithChatInternal and DomainSwitcher, and writes it back to the cache. The task's emitter is
 * signalled after a config has been applied, and runAfterConfig hangs callers on that task. Failed
 * fetches are retried every five seconds against the hosts in SdkSettings.envHosts.
 */
package sh.lilith.lilithchat.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.common.network.DomainSwitcher;
import sh.lilith.lilithchat.common.network.NetworkUtils;
import sh.lilith.lilithchat.jni.AccessManager;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.jni.NetworkCheckManager;
import sh.lilith.lilithchat.lib.task.Continuation;
import sh.lilith.lilithchat.lib.task.TaskBody;
import sh.lilith.lilithchat.lib.task.TaskEmitter;
import sh.lilith.lilithchat.lib.task.Task2;
import sh.lilith.lilithchat.lib.thread.ThreadManager;

public class EnvConfigManager {

    /**
     * Created lazily by getInstance, which checks it once outside and once inside the class lock.
     */
    private static EnvConfigManager instance;

    /**
     * Set once by startConfigLoad, sent as env_id, and compared with the env id saved in the cache
     * to decide whether the cache applies.
     */
    private String envId;

    /**
     * Non-null after the first startConfigLoad call; that non-null value is what makes later
     * startConfigLoad calls return false, and runAfterConfig attaches to it.
     */
    private Task2<JSONObject> configTask;


    /**
     * Static count of failed fetches, shared by every retry of refreshEnvConfig; it picks the
     * fallback host and ends retrying at 10.
     */
    private static int retryCount = 0;

    public static EnvConfigManager getInstance() {
        if (instance == null) {
            synchronized (EnvConfigManager.class) {
                if (instance == null) {
                    instance = new EnvConfigManager();
                }
            }
        }

        return instance;
    }

    public boolean isUserLoggedIn() {
        return SessionManager.getInstance().getCurrentUser() != null;
    }

    /**
     * Runs on a background thread because SDKConfigLoader.loadConfig blocks on HTTP, and calls
     * itself again with the same emitter when a fetch fails.
     */
    private void refreshEnvConfig(final TaskEmitter<JSONObject> emitter) {

        // A user id of 0 is sent when nobody is logged in.
        long userId = (SessionManager.getInstance().getCurrentUser() != null ? SessionManager.getInstance().getCurrentUser().uid : 0);
        JSONObject o = new JSONObject();
        try {
            o.put("env_id", envId);
            o.put("user_id", userId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = NetworkCheckManager.getInstance().getEnvUrl();
        // The first attempt uses the env url from NetworkCheckManager. Later attempts rotate over
        // envHosts: with two hosts, retry 1 uses index 1 % 2 = 1, retry 2 uses index 0, retry 3
        // uses index 1 again.
        if (retryCount > 0) {
            String useUrlHost = SdkSettings.envHosts.get(retryCount % SdkSettings.envHosts.size());
            url = "https://" + useUrlHost + "/api/im/env";
        }


        List<SDKConfigLoader.IMConfigModel> localImConfigs = loadCachedImConfigs();
        List<String> localBizConfigs = loadCachedBizConfigs();

        // Ends up true when the cache is unusable; the emitter is then held back until a network
        // config has been applied.
        Boolean isLoadFromLocal = false;

        SharedPreferences sp = LilithChatInternal.getContext().getSharedPreferences(EnvConfigManager.class.getName(), Context.MODE_PRIVATE);
        String theEnvId = sp.getString("llc_load_config_env_id_v2", null);
        int localAccessType = sp.getInt("llc_load_config_access_type_v2", -1);
        String localProtoVersion = sp.getString("llc_load_config_info_v2_proto_version", null);
        String localServerName = sp.getString("llc_load_config_info_v2_server_name", "");

        // Any gap makes the cache unusable: empty IM or biz lists, no saved env id or one for
        // another env, no saved access type, or an empty proto version. A missing server name does
        // not count, since it defaults to "".
        if (localImConfigs == null ||
                localImConfigs.size() <= 0 ||
                localBizConfigs == null ||
                localBizConfigs.size() <= 0 ||
                theEnvId == null ||
                !theEnvId.equals(envId) ||
                localAccessType == -1 ||
                TextUtils.isEmpty(localProtoVersion)) {
            isLoadFromLocal = true;
        } else {
            // the cached config is complete: apply it now and release waiting tasks
            applyEnvConfig(localImConfigs.get(0).imHost, localImConfigs.get(0).imPort, localBizConfigs.get(0),
                    localAccessType, localProtoVersion, localServerName, envId);
            emitter.emit(null);
        }

        // saveConfigToPrefs later writes the env id again under this same key.
        if (envId != null) {
            sp.edit().putString("llc_load_config_env_id_v2", envId).apply();
        }

        SDKConfigLoader.EnvConfig config = null;

        // Without a connection config stays null, which takes the retry branch below.
        if (NetworkUtils.isNetworkConnected(LilithChatInternal.getContext())) {
            config = SDKConfigLoader.loadConfig(url, o);
        }

        if (config != null) {
            boolean needReconnect = false;
            // A proto version that differs from the cached one, ignoring case, forces a reconnect.
            if (TextUtils.isEmpty(localProtoVersion) || !localProtoVersion.equalsIgnoreCase(config.protoVersion)) {
                needReconnect = true;
            }
            String newImHost = "";
            int newImPort = -1;

            String newBizHost = "";


            // Without IM configs in the reply, host "" and port -1 are applied.
            if (config.imConfigs == null) {
                newImHost = "";
                newImPort = -1;
            } else {
                String currentImHost = SdkSettings.getInstance().getImHost();
                int currentImPort = SdkSettings.getInstance().getImPort();

                newImHost = config.imConfigs.get(0).imHost;
                newImPort = config.imConfigs.get(0).imPort;
                // Only the first IM entry is compared; a host differing in case-insensitive text
                // or a port change against SdkSettings forces a reconnect.
                if (TextUtils.isEmpty(currentImHost) || !currentImHost.equalsIgnoreCase(config.imConfigs.get(0).imHost) || currentImPort != config.imConfigs.get(0).imPort) {
                    needReconnect = true;
                }
            }

            // Without biz configs in the reply, the first cached biz host is kept if the cache has
            // one, otherwise "".
            if (config.bizConfigs == null) {
                List<String> cacheBizs = loadCachedBizConfigs();
                if (cacheBizs != null && cacheBizs.size() > 0) {
                    newBizHost = localBizConfigs.get(0);
                } else {
                    newBizHost = "";
                }
            } else {
                newBizHost = config.bizConfigs.get(0);
            }


            // Passes the reply's md5 as the last argument, where the cached path passes envId.
            applyEnvConfig(newImHost, newImPort, newBizHost, config.accessType, config.protoVersion, config.serverName, config.md5);


            applyHostLists(config);

            saveConfigToPrefs(config);

            // If callers are still waiting, the emitter is released and no socket renewal is
            // started. Otherwise the socket is renewed on a worker thread only when the proto
            // version or IM endpoint changed.
            if (isLoadFromLocal || needReconnect) {
                if (isLoadFromLocal) {
                    emitter.emit(null);
                } else {
                    ThreadManager.executeOnWorker(new Runnable() {
                        @Override
                        public void run() {
                            LilithChatInternal.renewSocket();
                        }
                    });
                }
            }
        } else {
            // The retry reuses the same emitter. The attempt that brings the count to 10 schedules
            // nothing, so an unusable cache leaves the emitter unsignalled from then on.
            retryCount ++;
            if (retryCount != 10) {
                ThreadManager.executeDelayed(5000, new Runnable() {
                    @Override
                    public void run() {
                        refreshEnvConfig(emitter);
                    }
                });
            }
        }
    }

    /**
     * Returns true only for the first call; later calls return false and keep the first env id.
     * The body runs under the same class monitor that getInstance uses for creation.
     */
    public static boolean startConfigLoad(String envId) {
        synchronized (EnvConfigManager.class) {
            EnvConfigManager manager = EnvConfigManager.getInstance();

            if (manager.configTask != null) {
                return false;
            }

            manager.envId = envId;

            manager.configTask = Task2.create(new TaskBody<JSONObject>() {
                @Override
                public void run(final TaskEmitter<JSONObject> emitter) {
                    // The task body hands off to ThreadManager.execute so that the blocking fetch
                    // in refreshEnvConfig runs off the caller's thread.
                    ThreadManager.execute(new Runnable() {
                        @Override
                        public void run() {
                            manager.refreshEnvConfig(emitter);
                        }
                    });

                }
            });
            return true;
        }

    }

    /**
     * startConfigLoad must have run first, otherwise configTask is null here. The runnable runs as
     * a continuation of that task and always yields null.
     */
    public static void runAfterConfig(final Runnable runnable) {
        EnvConfigManager.getInstance().configTask.then(new Continuation<JSONObject>() {
            @Override
            public JSONObject apply(JSONObject result) {
                runnable.run();
                return null;
            }
        });
    }

    /**
     * Writes the access type to both AccessManager and the native layer, then the hosts into
     * SdkSettings. A proto version of exactly "v2" maps to code 1; anything else, null included,
     * maps to 0. LilithChatInternal then receives the code read back from SdkSettings.
     */
    private void applyEnvConfig(String imHost, int imPort, String newBizHost, int accessType, String protoVersion, String serverName, String md5) {
        AccessManager.getInstance().setAccessType(accessType);
        LilithChatInternal.setAccessType(accessType);
        SdkSettings.getInstance().setImHost(imHost);
        SdkSettings.getInstance().setImPort(imPort);
        SdkSettings.getInstance().setBizHost(newBizHost);

        if (protoVersion != null && protoVersion.equals("v2")) {
            SdkSettings.getInstance().setProtoVersion(1);
        } else {
            SdkSettings.getInstance().setProtoVersion(0);
        }

        LilithChatInternal.setProtoVersion(SdkSettings.getInstance().getProtoVersion());

        SdkSettings.getInstance().setServerName(serverName);
        SdkSettings.getInstance().setMd5(md5);
    }

    /**
     * hand the im and the biz host lists over to the connection layer
     * @param config the env info
     */
    public void applyHostLists(SDKConfigLoader.EnvConfig config) {
        // The lists are passed as they came in the config, null included.
        LilithChatInternal.setBackupHosts(config.imConfigs);

        DomainSwitcher.getInstance().setHosts(config.bizConfigs);
    }

    /**
     * save the hosts as json string to save Preferences
     * @param config the env info
     */
    public void saveConfigToPrefs(SDKConfigLoader.EnvConfig config) {
        // A null config leaves the cache untouched.
        if (config == null) {
            return;
        }

        String imList = null;

        SharedPreferences sp = LilithChatInternal.getContext().getSharedPreferences(EnvConfigManager.class.getName(), Context.MODE_PRIVATE);

        // The IM and biz lists are written only when non-empty, so a reply without them keeps the
        // previously cached lists. An entry whose toJSONObject throws is dropped and the rest are
        // still saved.
        if (config.imConfigs != null && config.imConfigs.size() > 0) {
            JSONArray imArray = new JSONArray();
            for (SDKConfigLoader.IMConfigModel item : config.imConfigs) {
                try {
                    imArray.put(item.toJSONObject());
                } catch (JSONException e) {

                }
            }

            imList = imArray.toString();
            if (imList != null) {
                sp.edit().putString("llc_load_config_info_v2_im_list", imList).apply();
            }
        }

        String bizList = null;
        if (config.bizConfigs != null && config.bizConfigs.size() > 0) {
            JSONArray bizArray = new JSONArray();
            for (String bizHost : config.bizConfigs) {
                bizArray.put(bizHost);
            }

            bizList = bizArray.toString();

            if (bizList != null) {
                sp.edit().putString("llc_load_config_info_v2_biz_list", bizList).apply();
            }
        }

        // The access type is written on every save, even when it is the default 0.
        sp.edit().putInt("llc_load_config_access_type_v2", config.accessType).apply();

        // An empty proto version or server name keeps the previously saved value.
        if (!TextUtils.isEmpty(config.protoVersion)) {
            sp.edit().putString("llc_load_config_info_v2_proto_version", config.protoVersion).apply();
        }

        if (!TextUtils.isEmpty(config.serverName)) {
            sp.edit().putString("llc_load_config_info_v2_server_name", config.serverName).apply();
        }

        if (!TextUtils.isEmpty(envId)) {
            sp.edit().putString("llc_load_config_env_id_v2", envId).apply();
        }
    }

    /**
     * load the host from the local file
     * @return the im host list form local file
     */
    private List<SDKConfigLoader.IMConfigModel> loadCachedImConfigs() {
        // Never returns null: nothing cached gives an empty list, and a parse error keeps the
        // entries read before it. The keys read here must match IMConfigModel.toJSONObject.
        SharedPreferences sp = LilithChatInternal.getContext().getSharedPreferences(EnvConfigManager.class.getName(), Context.MODE_PRIVATE);

        String imList = sp.getString("llc_load_config_info_v2_im_list", null);
        List<SDKConfigLoader.IMConfigModel> results = new ArrayList<>();


        if (imList != null) {
            try {
                JSONArray arrayItems = new JSONArray(imList);
                for (int i = 0; i < arrayItems.length(); i++) {
                    JSONObject o = arrayItems.getJSONObject(i);
                    SDKConfigLoader.IMConfigModel model = new SDKConfigLoader.IMConfigModel();
                    model.imHost = o.getString("imHost");
                    model.imPort = o.getInt("imPort");
                    model.detectPort = o.getInt("detectPort");

                    results.add(model);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return results;
    }

    /**
     * load the host from the local file
     * @return the biz host list form local file
     */
    private List<String> loadCachedBizConfigs() {
        // Same contract as loadCachedImConfigs: an empty list when nothing is cached, and a
        // partial list if parsing stops early.
        SharedPreferences sp = LilithChatInternal.getContext().getSharedPreferences(EnvConfigManager.class.getName(), Context.MODE_PRIVATE);

        String bizList = sp.getString("llc_load_config_info_v2_biz_list", null);
        List<String> results = new ArrayList<>();


        if (bizList != null) {
            try {
                JSONArray arrayItems = new JSONArray(bizList);
                for (int i = 0; i < arrayItems.length(); i++) {
                    results.add(arrayItems.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return results;
    }
}
