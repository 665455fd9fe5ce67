/*
 * Stand-in for the SDK's API server (com.galnotra.sdk): account registration, quick-login reset, version check,
 * Google Play purchase check, server-region lookup and the share link. It is not that server: handlers on the
 * shared StubServer that keep the accounts registered through them and answer from the form each request sends.
 * Success is a JSON object without "error"; a failure is {"error":{"code":n,"message":...}} (ApiResponse.parse).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkApi {
  /** player_id → {app_uid, app_token}. */
  static final Map<String, String[]> ACCOUNTS = new ConcurrentHashMap<>();
  /** The newest version code the stand-in knows; older clients are told to upgrade. */
  public static volatile int latestVersion = 1;

  public static void register(StubServer s) {
    on(s, "/api/sdk/register", ex -> {
      Map<String, String> f = form(ex);
      String player = f.get("player_id");
      if (empty(player) || empty(f.get("pass"))) {
        error(ex, 103, "player_id and pass are required");
      } else if (ACCOUNTS.containsKey(player)) {
        error(ex, 102, "player already registered");
      } else {
        String uid = String.valueOf(100000 + ACCOUNTS.size() + 1);
        String token = Integer.toHexString((player + f.get("pass")).hashCode());
        ACCOUNTS.put(player, new String[] {uid, token});
        ok(ex, new JSONObject().put("app_uid", Long.parseLong(uid)).put("app_token", token)
            .put("region", f.containsKey("lang") ? "lang" + f.get("lang") : ""));
      }
    });
    on(s, "/api/sdk/account/reset_quick", ex -> {
      Map<String, String> f = form(ex);
      for (String[] account : ACCOUNTS.values()) {
        if (account[0].equals(f.get("app_uid")) && account[1].equals(f.get("app_token"))) {
          ok(ex, new JSONObject().put("app_uid", Long.parseLong(account[0])));
          return;
        }
      }
      error(ex, 401, "unknown app_uid or app_token");
    });
    on(s, "/api/sdk/version", ex -> {
      Map<String, String> f = form(ex);
      int version = parseInt(f.get("version"));
      boolean old = version < latestVersion;
      ok(ex, new JSONObject().put("upgrade", old).put("notify", old)
          .put("msg", old ? "Version " + latestVersion + " is out" : "").put("url", "")
          .put("is_code_necessary", false).put("eula_version", 1));
    });
    on(s, "/api/sdk/pay/purchase", ex -> {
      Map<String, String> f = form(ex);
      // The purchase is accepted when it comes with its store JSON and a signature; its order id is the
      // transaction the client looks for.
      JSONArray transactions = new JSONArray();
      if (!empty(f.get("sign_data")) && !empty(f.get("sign"))) {
        transactions.put(new JSONObject(f.get("sign_data")).optString("orderId"));
      }
      ok(ex, new JSONObject().put("transactions", transactions));
    });
    on(s, "/api/sdk/dist/lookup", ex -> {
      Map<String, String> f = form(ex);
      ok(ex, new JSONObject().put("region", ACCOUNTS.containsKey(f.get("player_id")) ? 1 : 2));
    });
    on(s, "/sharelink", ex -> {
      Map<String, String> f = form(ex);
      String pool = f.get("pool_id");
      ok(ex, new JSONObject().put("data", new JSONArray().put("sharelink:" + (pool == null ? "" : pool))));
    });
  }

  private interface Handler {
    void handle(HttpExchange ex) throws IOException, JSONException;
  }

  private static void on(StubServer s, String path, Handler h) {
    s.handle(path, ex -> {
      try {
        h.handle(ex);
      } catch (JSONException e) {
        StubServer.sendJson(ex, 400, "{\"error\":{\"code\":400,\"message\":\"bad json\"}}");
      }
    });
  }

  /** Query string and url-encoded body together. */
  static Map<String, String> form(HttpExchange ex) throws IOException {
    Map<String, String> out = new HashMap<>();
    String query = ex.getRequestURI().getRawQuery();
    String body = new String(StubServer.readBody(ex), StandardCharsets.UTF_8);
    for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
      int eq = part.indexOf('=');
      if (eq > 0) {
        out.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
      }
    }
    return out;
  }

  static void ok(HttpExchange ex, JSONObject json) throws IOException {
    StubServer.sendJson(ex, 200, json.toString());
  }

  static void error(HttpExchange ex, int code, String message) throws IOException, JSONException {
    StubServer.sendJson(ex, 200, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString());
  }

  static boolean empty(String s) {
    return s == null || s.isEmpty();
  }

  static int parseInt(String s) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
