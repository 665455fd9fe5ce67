/*
 * Sends request packets by HTTP POST and turns the replies into JSON results with a code and a
 * message. LilithChatInternal wraps a body string into a binary packet, which is posted as
 * application/octet-stream to DomainSwitcher's current host plus the path. The same native layer
 * decodes the reply using the command number, and the result is parsed as UTF-8 JSON. The
 * asynchronous path runs on a ThreadManager worker and hands results to a ResponseCallback through
 * notifyCallback, while requestPacketSync blocks and returns a DataResult.
 */
package sh.lilith.lilithchat.common.cache;

import android.os.Looper;

import java.util.Iterator;

import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.action.ActionManager;
import sh.lilith.lilithchat.common.log.ErrorLogger;
import sh.lilith.lilithchat.common.network.DomainSwitcher;
import sh.lilith.lilithchat.common.network.NetworkType;
import sh.lilith.lilithchat.common.network.NetworkUtils;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.cache.DataResult;
import sh.lilith.lilithchat.lib.http.HttpClientHolder;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import sh.lilith.lilithchat.open.ReactViewManager;

public class HttpTransport {
   private static final MediaType OCTET_STREAM_TYPE = MediaType.parse("application/octet-stream");

   public static void postPacket(String path, String body, ResponseCallback callback) {
      // Plain requests use command 6, the same number executePacketSync always uses to decode
      // replies.
      byte cmd = 6;
      postPacketWithCmd(cmd, path, body, true, callback);
   }

   public static void postPacketWithCmd(int cmd, String path, String body, boolean async, ResponseCallback callback) {
      Logger.debug("HTTP request: %s", path);
      byte[] packet = LilithChatInternal.makeCommonRequestPacket(body);
      DomainSwitcher switcher = DomainSwitcher.getInstance();
      String host = switcher.getCurrentHost();
      String url = host + path;
      dispatchPacket(cmd, url, packet, async, callback);
   }

   /**
    * When async is false the network call runs on the calling thread, and the callback fires
    * before this method returns.
    */
   private static void dispatchPacket(final int cmd, final String url, final byte[] packet, boolean async, final ResponseCallback callback) {
      if (async) {
         Runnable task = new Runnable() {
            public void run() {
               HttpTransport.executePacket(cmd, url, packet, true, callback);
            }
         };
         ThreadManager.execute(task);
      } else {
         executePacket(cmd, url, packet, false, callback);
      }
   }

   private static void executePacket(int cmd, String url, byte[] packet, boolean async, ResponseCallback callback) {
      // This check happens here rather than on entry, so with async true the exception is thrown
      // on the worker thread and never reaches the caller.
      if (callback == null) {
         throw new IllegalArgumentException("callback is null");
      } else {
         // With no network, the call is never attempted: the result is code 552 with a localized
         // message, read through ReactViewManager's current activity.
         if (NetworkType.UNAVAILABLE == NetworkUtils.getNetworkType(LilithChatInternal.getContext())) {
            notifyCallback(null, 552, ReactViewManager.getInstance().getActivity().getString(R.string.lilithchat_sdk_network_unconnected), async, callback);
         } else {
            try {
               Request request = new Request.Builder().url(url).post(RequestBody.create(OCTET_STREAM_TYPE, packet)).build();
               Response response = HttpClientHolder.getClient().newCall(request).execute();
               Logger.debug("received response <<<<: %d, %s", response.code(), response.message());
               // A non-2xx status becomes the code itself; for example, a 404 reply gives code 404
               // and the message "网络错误: 404".
               if (!response.isSuccessful()) {
                  notifyCallback(null, response.code(), "网络错误: " + response.code(), async, callback);
                  ErrorLogger.logRateLimited(response.message(), "llc_log_type_http_error");
                  response.close();
                  return;
               }

               byte[] raw = response.body().bytes();
               byte[] decoded = LilithChatInternal.parseCommonResponsePacket(cmd, raw);
               // A null or empty decode result is reported as code 551, with the raw byte count in
               // the message.
               if (decoded == null || decoded.length <= 0) {
                  notifyCallback(null, 551, "parsing data failed: " + raw.length, async, callback);
                  return;
               }

               JSONObject data = new JSONObject(new String(decoded, "utf-8"));
               // RESULT is removed so callbacks receive only the payload. A reply with no RESULT
               // at all counts as success: code 0 and a null message.
               JSONObject result = (JSONObject)data.remove("RESULT");
               if (result == null) {
                  notifyCallback(data, 0, null, async, callback);
                  return;
               }

               // This message is kept when a batch reply has no resp object, so code 0 arrives
               // with "empty data".
               String message = "empty data";
               int code;
               // With command 4, each key of resp maps to an entry holding err_code and err_msg
               // under result and a JSON string under resp_data. For
               // {"a":{"result":{"err_code":0},"resp_data":"{\"x\":1}"}}, data becomes
               // {"a":{"x":1}}. The first entry with a non-zero err_code, or any value that is not
               // an object, ends the call with that error and none of the rebuilt data.
               if (cmd == 4) {
                  // Batched response: every entry carries its own result and payload
                  JSONObject batch = data.optJSONObject("resp");
                  code = 0;
                  if (batch != null) {
                     data = new JSONObject();
                     Iterator<String> keys = batch.keys();

                     while(keys.hasNext()) {
                        String key = keys.next();
                        JSONObject entry = batch.optJSONObject(key);
                        if (entry == null) {
                           notifyCallback(null, 551, "result is null", async, callback);
                           return;
                        }

                        JSONObject entryResult = entry.optJSONObject("result");
                        code = entryResult.optInt("err_code", 0);
                        message = entryResult.optString("err_msg");
                        if (code != 0) {
                           notifyCallback(null, code, message, async, callback);
                           return;
                        }

                        data.put(key, new JSONObject(entry.optString("resp_data")));
                     }
                  }
               } else {
                  code = result.optInt("err_code");
                  message = result.optString("err_msg");
               }

               notifyCallback(data, code, message, async, callback);
            } catch (Exception e) {
               e.printStackTrace();
               DomainSwitcher switcher = DomainSwitcher.getInstance();
               switcher.recordFailure();
               notifyCallback(null, 551, "网络错误", async, callback);
            }

         }
      }
   }

   /**
    * Every outcome, success included, is first reported to ActionManager. An async call made off
    * the main thread is posted through ThreadManager's handler; otherwise the callback runs
    * inline. In both cases null data becomes an empty JSONObject, so onResult never receives null
    * data.
    */
   private static void notifyCallback(JSONObject data, final int code, final String message, boolean async, final ResponseCallback callback) {
      ActionManager.reportCode(code);
      // This final copy is needed because data is reassigned below, and the anonymous Runnable can
      // only capture final locals.
      final JSONObject pending = data;
      if (async && Looper.myLooper() != Looper.getMainLooper()) {
         Runnable task = new Runnable() {
            public void run() {
               JSONObject result = pending;
               if (result == null) {
                  result = new JSONObject();
               }

               callback.onResult(result, code, message);
            }
         };
         ThreadManager.getHandler().post(task);
      } else {
         if (data == null) {
            data = new JSONObject();
         }

         callback.onResult(data, code, message);
      }
   }

   /**
    * Blocks the calling thread. It returns null only when building the packet throws, since
    * executePacketSync catches its own failures.
    */
   public static DataResult requestPacketSync(String path, String body) {
      try {
         byte[] packet = LilithChatInternal.makeCommonRequestPacket(body);
         DataResult result = executePacketSync(path, packet);
         return result;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Unlike the async path, this skips the network check and always decodes with command 6. When
    * decoding yields nothing, the DataResult keeps the code, message and data its constructor gave
    * it. A missing RESULT gives code -1 but still sets data.
    */
   private static DataResult executePacketSync(String path, byte[] packet) {
      Logger.debug("HTTP request: %s", path);
      DomainSwitcher switcher = DomainSwitcher.getInstance();
      String host = switcher.getCurrentHost();
      String url = host + path;
      DataResult result = new DataResult();

      try {
         Request request = new Request.Builder().url(url).post(RequestBody.create(OCTET_STREAM_TYPE, packet)).build();
         Response response = HttpClientHolder.getClient().newCall(request).execute();
         if (response.isSuccessful()) {
            byte[] decoded = LilithChatInternal.parseCommonResponsePacket(6, response.body().bytes());
            if (decoded != null && decoded.length > 0) {
               JSONObject data = new JSONObject(new String(decoded, "utf-8"));
               JSONObject status = (JSONObject)data.remove("RESULT");
               if (status != null) {
                  result.code = status.optInt("err_code");
                  result.message = status.optString("err_msg");
               } else {
                  result.code = -1;
                  result.message = "RESULT is empty";
               }

               result.data = data;
            }
         } else {
            result.code = response.code();
            result.message = "网络错误: " + response.code();
            ErrorLogger.logRateLimited(response.message(), "llc_log_type_http_error");
            response.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
         result.code = 551;
         result.message = "网络错误";
         switcher.recordFailure();
      }

      return result;
   }
}
