/*
 * Fetches the environment config over HTTP and parses it into an EnvConfig. loadConfig posts the
 * given JSON params as form fields through a shared OkHttpClient and reads the env_info object of
 * a successful reply. On HTTP errors, transport errors or malformed replies it logs and returns
 * null. IMConfigModel also defines the JSON form that EnvConfigManager caches and reads back.
 */
package sh.lilith.lilithchat.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.log.ErrorLogger;
import sh.lilith.lilithchat.lib.log.Logger;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SDKConfigLoader {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Built once by getOkHttpClient and then reused for every request.
     */
    private static OkHttpClient sOkHttpClient;

    /**
     * One IM endpoint: host, connection port and detect port.
     */
    public static class IMConfigModel {
        public String imHost;
        public int imPort;

        public int detectPort;

        /**
         * These key names are the ones EnvConfigManager.loadCachedImConfigs reads; renaming one
         * breaks reading of entries already cached.
         */
        public JSONObject toJSONObject() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("imHost", this.imHost);
            obj.put("imPort", this.imPort);
            obj.put("detectPort", this.detectPort);

            return obj;
        }
    }

    /**
     * The lists stay null when the reply lacked the matching array, and all fields keep their
     * defaults when the reply's result is not "success".
     */
    public static class EnvConfig {

        public int accessType;
        public List<IMConfigModel> imConfigs;
        public List<String> bizConfigs;
        public int bizDetectPort;


        /**
         * Gives the config as JSON text. protoVersion is left out when null, and org.json also
         * drops a key put with a null value. Returns "{}" if building the object throws.
         */
        @Override
        public String toString() {
            try {
                JSONObject info = new JSONObject();
                info.put("accessType", this.accessType);
                JSONArray arrayImHosts = new JSONArray();
                if (this.imConfigs != null) {
                    for (IMConfigModel item : this.imConfigs) {
                        arrayImHosts.put(item.toJSONObject());
                    }
                }
                JSONArray arrayBizHosts = new JSONArray();
                if (this.bizConfigs != null) {
                    for (String item : this.bizConfigs) {
                        arrayBizHosts.put(item);
                    }
                }
                info.put("imConfigs", arrayImHosts);
                info.put("bizConfigs", arrayBizHosts);
                info.put("bizDetectPort", this.bizDetectPort);
                if (this.protoVersion != null) {
                    info.put("protoVersion", this.protoVersion);
                }
                info.put("serverName", this.serverName);
                info.put("md5", this.md5);

                return info.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "{}";
        }

        public String protoVersion;
        public String serverName;
        public String md5;
    }

    public static EnvConfig loadConfig(String strUrl, JSONObject params) {
        FormBody.Builder builder = new FormBody.Builder();
        // Every param is sent as its string form, so a user_id of 0 goes out as "0".
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String key = it.next();
            try {
                builder.add(key, params.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Request request = new Request.Builder()
                .url(strUrl)
                .post(builder.build())
                .build();


        try {
            // execute blocks until the reply or a timeout, so this method must not run on the main
            // thread.
            Response response = getOkHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body == null) {
                    return null;
                }
                String strContent = body.string();
                Logger.log("Load SDK config = %s", strContent);
                JSONObject rst = new JSONObject(strContent);

                EnvConfig config = new EnvConfig();
                String ret = rst.getString("result");

                // A result other than "success" still returns a non-null EnvConfig, with
                // accessType 0 and null lists and strings.
                if ("success".equals(ret)) {
                    JSONObject obj = rst.getJSONObject("env_info");

                    config.accessType = obj.optInt("access_type");

                    JSONArray arrayImHosts = obj.optJSONArray("im_configs");
                    if (arrayImHosts != null) {
                        List<IMConfigModel> imHosts = new ArrayList<>();
                        for (int i = 0; i < arrayImHosts.length(); i++) {
                            // Entries that are not objects are skipped; a missing port or detect
                            // port reads as 0.
                            JSONObject imConfigItem = arrayImHosts.optJSONObject(i);
                            if (imConfigItem != null) {
                                IMConfigModel model = new IMConfigModel();
                                model.imHost = imConfigItem.optString("host");
                                model.imPort = imConfigItem.optInt("port");
                                model.detectPort = imConfigItem.optInt("detect_port");
                                imHosts.add(model);
                            }
                        }

                        config.imConfigs = imHosts;
                    }

                    JSONArray arrayBizHosts = obj.optJSONArray("biz_configs");
                    if (arrayBizHosts != null) {
                        List<String> bizHosts = new ArrayList<>();
                        for (int i = 0; i < arrayBizHosts.length(); i++) {
                            bizHosts.add(arrayBizHosts.optString(i));
                        }

                        config.bizConfigs = bizHosts;
                    }

                    // Unlike the opt reads around it, getInt throws when biz_detect_port is
                    // missing or not a number, and the catch below turns that into a null result.
                    config.bizDetectPort = obj.getInt("biz_detect_port");
                    // optString returns "" for a missing key, so these fields are empty rather
                    // than null.
                    config.protoVersion = obj.optString("im_proto_version");
                    config.serverName = obj.optString("name");
                    config.md5 = obj.optString("md5");
                }

                return config;
            } else {
                // For a non-2xx status the code and body are logged under a rate limit, and the
                // method falls through to return null.
                String errCode = "code=" + response.code();
                ResponseBody body = response.body();
                if (body != null) {
                    errCode += "," + body.string();
                }
                ErrorLogger.logRateLimited(errCode, "llc_log_type_get_server_host");
            }
        } catch (Exception e) {
            // Network failures, timeouts and JSON errors all end here and return null.
            Logger.log("Load SDK config = %s", e.toString());
            e.printStackTrace();
            ErrorLogger.logRateLimited(e.toString(), "llc_log_type_get_server_host");
        }

        return null;
    }

    /**
     * Keeps up to 5 idle connections for one minute, with a 5 s connect timeout and 20 s read and
     * write timeouts.
     */
    public static OkHttpClient getOkHttpClient() {
        if (sOkHttpClient == null) {
            synchronized (SDKConfigLoader.class) {
                if (sOkHttpClient == null) {
                    sOkHttpClient = new OkHttpClient.Builder()
                            .connectionPool(new ConnectionPool(5, 1, TimeUnit.MINUTES))
                            .connectTimeout(5, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .writeTimeout(20, TimeUnit.SECONDS)
                            .build();
                }
            }
        }

        return sOkHttpClient;
    }
}
