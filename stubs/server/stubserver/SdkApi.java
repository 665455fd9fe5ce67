/*
 * Stand-in for the SDK's API server (com.galnotra.sdk): account registration, bound-account lookup, quick-login reset, version check,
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkApi {
  /** Login key (player_id, or "type:id" for device and third-party ids) → {app_uid, app_token, pass}. */
  static final Map<String, String[]> ACCOUNTS = new ConcurrentHashMap<>();
  static final AtomicLong LAST_UID = new AtomicLong(100000);
  /** The verify codes sent, by the phone, e-mail or player id they went to: what the user's inbox holds. */
  public static final Map<String, String> CODES = new ConcurrentHashMap<>();
  /** app_uid → assoc_type ("0" phone, "1" e-mail) → the associated phone or e-mail. */
  static final Map<String, Map<String, String>> ASSOCIATED = new ConcurrentHashMap<>();
  /** The newest version code the stand-in knows; older clients are told to upgrade. */
  public static volatile int latestVersion = 1;
  /** While set, the game's servers are down for maintenance: logins are refused with this notice. */
  public static volatile String maintenance;
  /** While set, a new device needs this activation code: the version check asks for one, a first device login without it is refused (150). */
  public static volatile String activationCode;
  /** app_uid → points balance of the accounts that hold points; spending lowers it. */
  public static final Map<String, Integer> POINTS = new ConcurrentHashMap<>();
  /** The forms the pay requests (purchase check, apply, points spend) sent, in order. */
  public static final List<Map<String, String>> PAY_FORMS = new CopyOnWriteArrayList<>();
  /** Game requests friends sent through Facebook: {app_uid of the receiver, req_id, sender's Facebook id}. */
  static final List<String[]> GAME_REQUESTS = new CopyOnWriteArrayList<>();
  static final int REQUESTS_PAGE = 10;
  /** Pools whose share links are closed: every host answers their share-link requests with an error. */
  public static final Set<String> CLOSED_POOLS = ConcurrentHashMap.newKeySet();
  /** The most an account may charge at once (check_charge_limit's amount). */
  static final int CHARGE_LIMIT = 50000;

  public static void register(StubServer s) {
    on(s, "/api/sdk/register", ex -> {
      Map<String, String> f = form(ex);
      String player = f.get("player_id");
      if (empty(player) || empty(f.get("pass"))) {
        error(ex, 400, "player_id and pass are required");
      } else if (ACCOUNTS.containsKey(player)) {
        error(ex, 103, "player already registered");
      } else {
        String[] account = newAccount(player, f.get("pass"));
        ok(ex, new JSONObject().put("app_uid", Long.parseLong(account[0])).put("app_token", account[1])
            .put("region", f.containsKey("lang") ? "lang" + f.get("lang") : ""));
      }
    });
    on(s, "/api/sdk/login", ex -> {
      Map<String, String> f = form(ex);
      String notice = maintenance;
      if (notice != null) {
        // is_maint 0 is the client's "show the notice"; the link names the app that asked
        StubServer.sendJson(ex, 200, new JSONObject()
            .put("error", new JSONObject().put("code", 503).put("message", notice))
            .put("maint", new JSONObject().put("is_maint", 0).put("msg", notice).put("button", "Details")
                .put("url", "https://status.game.test/?app_id=" + f.get("app_id"))).toString());
        return;
      }
      int type = parseInt(f.get("type"));
      String player = f.get("player_id");
      String pass = f.get("pass") == null ? "" : f.get("pass");
      String[] account;
      boolean created = false;
      if (empty(player)) {
        error(ex, 400, "player_id is required");
        return;
      } else if (type == 11) {
        // Auto login: the app uid and token of the last session.
        account = byUid(player);
        if (account == null || !account[1].equals(pass)) {
          error(ex, 401, "unknown app_uid or app_token");
          return;
        }
      } else if (type == 1) {
        account = ACCOUNTS.get(player);
        if (account == null || !pass.equals(account[2])) {
          error(ex, 113, "wrong player id or password");
          return;
        }
      } else {
        // Device id (quick login) or a third-party id: its first login registers it.
        account = ACCOUNTS.get(accountKey(type, player));
        if (account == null) {
          String code = activationCode;
          if (type == 0 && code != null && !code.equals(f.get("activation_code"))) {
            error(ex, 150, "activation code required");
            return;
          }
          account = newAccount(accountKey(type, player), pass);
          created = true;
        }
      }
      ok(ex, session(account).put("is_reg", created));
    });
    on(s, "/api/sdk/account/bind", ex -> {
      Map<String, String> f = form(ex);
      String[] account = byUid(f.get("app_uid"));
      String player = f.get("player_id");
      int type = parseInt(f.get("type"));
      String key = accountKey(type, player);
      if (account == null || !account[1].equals(f.get("app_token"))) {
        error(ex, 401, "unknown app_uid or app_token");
      } else if (empty(player)) {
        error(ex, 400, "player_id is required");
      } else if (ACCOUNTS.containsKey(key) && !ACCOUNTS.get(key)[0].equals(account[0])) {
        error(ex, 114, "already bound to another player");
      } else {
        ACCOUNTS.put(key, new String[] {account[0], account[1], f.get("pass")});
        ok(ex, session(account).put("player_id", player));
      }
    });
    on(s, "/api/sdk/account/query_appuid", ex -> {
      // The game account a login id is bound to; 0 when none is
      Map<String, String> f = form(ex);
      String[] account = ACCOUNTS.get(accountKey(parseInt(f.get("type")), f.get("id")));
      ok(ex, new JSONObject().put("app_uid", account == null ? 0 : Long.parseLong(account[0])));
    });
    on(s, "/api/sdk/account/unbind", ex -> {
      Map<String, String> f = form(ex);
      String[] account = byUid(f.get("app_uid"));
      String prefix = f.get("type") + ":";
      if (account == null || !account[1].equals(f.get("app_token"))) {
        error(ex, 401, "unknown app_uid or app_token");
      } else if (!ACCOUNTS.entrySet().removeIf(e -> e.getValue()[0].equals(account[0]) && e.getKey().startsWith(prefix))) {
        error(ex, 104, "login type not bound");
      } else {
        ok(ex, session(account));
      }
    });
    on(s, "/api/sdk/send_code/", ex -> {
      Map<String, String> f = form(ex);
      // The code goes to the phone or e-mail in "id", or to the e-mail of player_id's account.
      String to = f.containsKey("id") ? f.get("id") : f.get("player_id");
      String[] account = byUid(f.get("app_uid"));
      if (empty(to)) {
        error(ex, 400, "id or player_id is required");
      } else if (f.containsKey("app_uid") && (account == null || !account[1].equals(f.get("app_token")))) {
        error(ex, 401, "unknown app_uid or app_token");
      } else if (!f.containsKey("id") && !ACCOUNTS.containsKey(to)) {
        error(ex, 101, "unknown player id");
      } else {
        String code = String.format("%06d", Math.floorMod((to + CODES.size() + ex.getRequestURI()).hashCode(), 1000000));
        CODES.put(to, code);
        ok(ex, new JSONObject().put("id", to));
      }
    });
    on(s, "/api/sdk/find_pass/check", ex -> {
      Map<String, String> f = form(ex);
      String[] account = ACCOUNTS.get(f.get("player_id") == null ? "" : f.get("player_id"));
      if (account == null) {
        error(ex, 101, "unknown player id");
      } else {
        JSONObject json = new JSONObject();
        for (String id : ASSOCIATED.getOrDefault(account[0], new HashMap<>()).values()) {
          json.put(id.contains("@") ? "email" : "phone", id);
        }
        ok(ex, json);
      }
    });
    on(s, "/api/sdk/find_pass/reset", ex -> {
      Map<String, String> f = form(ex);
      String player = f.get("player_id") == null ? "" : f.get("player_id");
      if (!ACCOUNTS.containsKey(player) || empty(f.get("pass"))) {
        error(ex, 101, "unknown player id");
      } else if (f.get("code") == null || !f.get("code").equals(CODES.get(player))) {
        error(ex, 116, "wrong verify code");
      } else {
        CODES.remove(player);
        ACCOUNTS.get(player)[2] = f.get("pass");
        ok(ex, new JSONObject().put("player_id", player));
      }
    });
    on(s, "/api/sdk/account/associate", ex -> {
      Map<String, String> f = form(ex);
      String[] account = byUid(f.get("app_uid"));
      String id = f.get("id") == null ? "" : f.get("id");
      if (account == null || !account[1].equals(f.get("app_token"))) {
        error(ex, 401, "unknown app_uid or app_token");
      } else if (f.get("code") == null || !f.get("code").equals(CODES.get(id))) {
        error(ex, 116, "wrong verify code");
      } else {
        CODES.remove(id);
        ASSOCIATED.computeIfAbsent(account[0], k -> new ConcurrentHashMap<>()).put(f.get("assoc_type"), id);
        ok(ex, new JSONObject().put("id", id));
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
      // An old version is sent to the app's store page, named by the package the request gives.
      ok(ex, new JSONObject().put("upgrade", old).put("notify", old)
          .put("msg", old ? "Version " + latestVersion + " is out" : "")
          .put("url", old ? "https://play.google.com/store/apps/details?id=" + f.get("pack_name") : "")
          .put("is_code_necessary", activationCode != null).put("eula_version", 1));
    });
    on(s, "/api/sdk/pay/purchase", ex -> {
      Map<String, String> f = form(ex);
      PAY_FORMS.add(f);
      // The purchase is accepted when it comes with its store JSON and a signature; its order id is the
      // transaction the client looks for.
      JSONArray transactions = new JSONArray();
      if (!empty(f.get("sign_data")) && !empty(f.get("sign"))) {
        transactions.put(new JSONObject(f.get("sign_data")).optString("orderId"));
      }
      ok(ex, new JSONObject().put("transactions", transactions));
    });
    on(s, "/api/sdk/pay/apply", ex -> {
      Map<String, String> f = form(ex);
      PAY_FORMS.add(f);
      if (empty(f.get("app_uid")) || empty(f.get("app_token"))) {
        error(ex, 103, "app_uid and app_token are required");
      } else {
        ok(ex, new JSONObject().put("order_id", f.get("app_uid") + "-" + PAY_FORMS.size())
            .put("pay_item_id", f.containsKey("pay_item_id") ? f.get("pay_item_id") : ""));
      }
    });
    on(s, "/api/sdk/account/check_charge_limit", ex -> {
      Map<String, String> f = form(ex);
      int amount = parseInt(f.get("amount"));
      if (amount > CHARGE_LIMIT) {
        error(ex, 170, "charge limit exceeded");
      } else {
        ok(ex, new JSONObject().put("amount", amount).put("remaining", CHARGE_LIMIT - amount));
      }
    });
    on(s, "/api/sdk/pay/consume_lilith_points", ex -> {
      Map<String, String> f = form(ex);
      PAY_FORMS.add(f);
      int amount = parseInt(f.get("amount"));
      Integer balance = POINTS.get(f.get("app_uid"));
      if (balance == null || amount <= 0 || amount > balance) {
        error(ex, 151, "not enough points");
      } else {
        POINTS.put(f.get("app_uid"), balance - amount);
        ok(ex, new JSONObject().put("result", "success").put("rest_points", String.valueOf(balance - amount)));
      }
    });
    on(s, "/api/sdk/pay/query_lilith_points", ex -> {
      Map<String, String> f = form(ex);
      Integer balance = POINTS.get(f.get("app_uid"));
      ok(ex, new JSONObject().put("result", balance == null ? "fail" : "success")
          .put("rest_points", String.valueOf(balance == null ? 0 : balance)));
    });
    on(s, "/api/sdk/dist/lookup", ex -> {
      Map<String, String> f = form(ex);
      ok(ex, new JSONObject().put("region", ACCOUNTS.containsKey(f.get("player_id")) ? 1 : 2));
    });
    on(s, "/geetest/check/register", ex -> {
      // The captcha's challenge for this user and batch; the captcha screen answers it (validate, seccode).
      Map<String, String> f = form(ex);
      if (byUid(f.get("app_uid")) == null || empty(f.get("batch_time"))) {
        error(ex, 401, "unknown app_uid or no batch_time");
      } else {
        ok(ex, new JSONObject().put("success", 1).put("gt", f.get("app_id"))
            .put("challenge", challenge(f.get("app_uid"), f.get("batch_time"))));
      }
    });
    on(s, "/geetest/check/validate", ex -> {
      // Passed when the challenge is the one issued and the seccode is the validate with the captcha's suffix.
      Map<String, String> f = form(ex);
      String validate = f.get("geetest_validate");
      if (byUid(f.get("app_uid")) == null || !challenge(f.get("app_uid"), f.get("batch_time")).equals(f.get("geetest_challenge"))) {
        error(ex, 401, "unknown challenge");
      } else if (empty(validate) || !(validate + "|jordan").equals(f.get("geetest_seccode"))) {
        error(ex, 402, "captcha not passed");
      } else {
        ok(ex, new JSONObject().put("success", 1).put("action", f.get("action")));
      }
    });
    on(s, "/api/sdk/relation/get_requests", ex -> {
      Map<String, String> f = form(ex);
      String[] account = byUid(f.get("app_uid"));
      int page = parseInt(f.get("page"));
      if (account == null || !account[1].equals(f.get("app_token"))) {
        error(ex, 401, "unknown app_uid or app_token");
        return;
      }
      // The player's received requests of this req_id, REQUESTS_PAGE a page from page 1.
      JSONArray mine = new JSONArray();
      for (String[] r : GAME_REQUESTS) {
        if (r[0].equals(account[0]) && r[1].equals(f.get("req_id"))) {
          mine.put(new JSONObject().put("req_id", r[1]).put("from", r[2]));
        }
      }
      JSONArray items = new JSONArray();
      for (int i = (page - 1) * REQUESTS_PAGE; i >= 0 && i < Math.min(mine.length(), page * REQUESTS_PAGE); i++) {
        items.put(mine.get(i));
      }
      ok(ex, new JSONObject().put("page", page).put("has_next", page * REQUESTS_PAGE < mine.length()).put("requests", items));
    });
    on(s, "/sharelink", ex -> {
      Map<String, String> f = form(ex);
      String pool = f.get("pool_id");
      // The link to share for the app's pool ("msg" success), none without a pool.
      if (empty(pool)) {
        ok(ex, new JSONObject().put("msg", "pool_id is required").put("data", new JSONArray()));
        return;
      }
      // A pool whose sharing is closed: an HTTP error, which sends the client on to its other hosts.
      if (CLOSED_POOLS.contains(pool)) {
        StubServer.sendJson(ex, 404, new JSONObject().put("error", new JSONObject().put("code", 404)
            .put("message", "pool " + pool + " is closed on " + ex.getRequestHeaders().getFirst("Host"))).toString());
        return;
      }
      ok(ex, new JSONObject().put("msg", "success").put("data", new JSONArray()
          .put("https://led.sdk-vendor.example/s/" + pool + "?w=" + f.getOrDefault("width", ""))));
    });
  }

  /** Facebook's part: a friend (by Facebook id) sent the player of app_uid a game request of req_id. */
  public static void receivedGameRequest(String appUid, String reqId, String fromFacebookId) {
    GAME_REQUESTS.add(new String[] {appUid, reqId, fromFacebookId});
  }

  static String[] newAccount(String key, String pass) {
    String uid = String.valueOf(LAST_UID.incrementAndGet());
    String[] account = {uid, Integer.toHexString((key + pass + uid).hashCode()), pass};
    ACCOUNTS.put(key, account);
    return account;
  }

  static String challenge(String uid, String batch) {
    return String.format("%032x", new java.math.BigInteger(1, (uid + ":" + batch).getBytes(StandardCharsets.UTF_8)))
        .substring(0, 32);
  }

  /** The key of a login id in ACCOUNTS: a player id (type 1) as it is, any other id with its type. */
  static String accountKey(int type, String id) {
    return type == 1 ? id : type + ":" + id;
  }

  static String[] byUid(String uid) {
    for (String[] account : ACCOUNTS.values()) {
      if (account[0].equals(uid)) {
        return account;
      }
    }
    return null;
  }

  /** The login answer for an account: its session and the login types bound to it. */
  static JSONObject session(String[] account) throws JSONException {
    JSONArray bindings = new JSONArray();
    JSONArray lilith = new JSONArray();
    for (Map.Entry<String, String[]> e : ACCOUNTS.entrySet()) {
      int colon = e.getKey().indexOf(':');
      if (!e.getValue()[0].equals(account[0])) {
        continue;
      } else if (colon < 0) {
        lilith.put(new JSONObject().put("type", 0).put("id", e.getKey()));
      } else {
        bindings.put(parseInt(e.getKey().substring(0, colon)));
      }
    }
    if (lilith.length() > 0) {
      bindings.put(1);
    }
    JSONObject json = new JSONObject().put("app_uid", Long.parseLong(account[0])).put("app_token", account[1])
        .put("bindings", bindings).put("lilith_bindings", lilith);
    Map<String, String> associated = ASSOCIATED.getOrDefault(account[0], new HashMap<>());
    if (associated.containsKey("0")) {
      json.put("phone", associated.get("0"));
    }
    if (associated.containsKey("1")) {
      json.put("email", associated.get("1"));
    }
    return json;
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
