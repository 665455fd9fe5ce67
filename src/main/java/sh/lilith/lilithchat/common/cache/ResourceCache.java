/*
 * Builds, on first use, one process-wide cache manager that stores data under the app's files dir.
 * It gets an in-memory budget of 15% of the device memory class and a 30 MB disk budget. Cache
 * misses go to NetworkLoader, which posts a packet built from the cache key, unwraps the reply
 * natively, parses it as JSON and copies any RESULT object's err_code and err_msg into the result.
 * Every failure also goes to ErrorLogger's rate-limited broadcast.
 */
package sh.lilith.lilithchat.common.cache;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;

import org.json.JSONObject;

import sh.lilith.lilithchat.common.action.ActionManager;
import sh.lilith.lilithchat.common.log.ErrorLogger;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.http.HttpClientHolder;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.cache.CacheManager;
import sh.lilith.lilithchat.lib.cache.DataLoader;
import sh.lilith.lilithchat.lib.cache.DataResult;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class ResourceCache {

    private CacheManager diskCache;
    private static ResourceCache instance;

    private static final MediaType OCTET_STREAM_TYPE = MediaType.parse("application/octet-stream");

    /**
     * Checks once without the lock and again inside it, so only a caller that passes both checks
     * constructs the cache; the app context from LilithChatInternal must already be set by then.
     */
    public static ResourceCache getInstance() {
        if (instance == null) {
            synchronized (ResourceCache.class) {
                if (instance == null) {
                    instance = new ResourceCache(LilithChatInternal.getContext());
                }
            }
        }

        return instance;
    }

    public static CacheManager getCache() {
        return getInstance().diskCache;
    }

    private ResourceCache(Context context) {
        // The store sits at <files dir>/cache/data in app-private storage.
        String cachePath = context.getFilesDir().getAbsolutePath() + "/cache/data";
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = am.getMemoryClass();
        // 15% of the app's memory class is used for the in-memory cache
        int memSize = (int) (memClass * 1024 * 1024 * 0.15f);
        File cacheDir = new File(cachePath);
        // Creates any missing parent directories before the directory goes to CacheManager; an
        // existing directory is left as is.
        cacheDir.mkdirs();
        // The last argument is the disk budget, 30 * 1024 * 1024 = 31457280 bytes.
        diskCache = new CacheManager(cacheDir, new NetworkLoader(), memSize, 30 * 1024 * 1024);
    }

    public void  removeCache(String key){
        diskCache.setKeyPrefix(key);
    }

    /**
     * Fetches a cache miss over HTTP. It always returns a DataResult with non-null data, and
     * reports failure through code and message rather than by throwing.
     */
    class NetworkLoader implements DataLoader {
        @Override
        public DataResult fetch(String url, String cacheKey) {
            DataResult result = new DataResult();

            try {
                Request request = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(OCTET_STREAM_TYPE, LilithChatInternal.makeCommonRequestPacket(cacheKey)))
                        .build();

                Response response = HttpClientHolder.getClient().newCall(request).execute();

                Logger.info("received data response <<<<: %d, %s", response.code(), response.message());

                if (response.isSuccessful()) {
                    byte[] responseData = response.body().bytes();
                    // A null or empty result from the native unwrap counts as a parse failure with
                    // code 551.
                    byte[] parsedData = LilithChatInternal.parseCommonResponsePacket(0, responseData);

                    if (parsedData == null || parsedData.length <= 0) {
                        result.code = 551;
                        result.message = "parsing data failed: " + responseData.length;

                        ErrorLogger.logRateLimited(response.message(), "llc_log_type_http_error");
                    } else {
                        JSONObject jsonObject = new JSONObject(new String(parsedData, "utf-8"));
                        // Removing RESULT leaves only payload fields in the returned object; a
                        // RESULT that is not a JSONObject makes the cast throw, which the catch
                        // block turns into 551.
                        JSONObject resultObject = (JSONObject)jsonObject.remove("RESULT");

                        if (resultObject != null) {
                            // optInt and optString fall back to 0 and an empty string, so a RESULT
                            // without err_code counts as success.
                            result.code = resultObject.optInt("err_code");
                            result.message = resultObject.optString("err_msg");
                            result.data = jsonObject;

                            ActionManager.reportCode(result.code);
                        } else {
                            result.code = 0;
                            result.message = null;
                            result.data = jsonObject;
                        }
                    }
                } else {
                    // A non-2xx status becomes the code itself, e.g. 503 gives code 503 and a
                    // message ending in 503; on the success path bytes() reads and closes the
                    // body, so only this path closes the response explicitly.
                    result.code = response.code();
                    result.message = "网络错误: " + response.code();

                    ErrorLogger.logRateLimited(response.message(), "llc_log_type_http_error");

                    response.close();
                }
            } catch (Exception e) {
                e.printStackTrace();

                // Any exception, from the network, decoding, JSON parsing or the cast above,
                // shares code 551 with the parse failure.
                result.code = 551;
                result.message = "网络错误：" + e.getLocalizedMessage();

                ErrorLogger.logRateLimited(result.message, "llc_log_type_http_error");
            }

            // Error paths never set data, so callers get an empty object instead of null.
            if (result.data == null) {
                result.data = new JSONObject();
            }

            return result;
        }
    }
}
