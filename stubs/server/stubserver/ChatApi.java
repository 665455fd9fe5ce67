/*
 * Stand-in for the chat's HTTP API (/whmp/*), not that server. The request body is the packet the
 * native layer packs (in the native stand-in: the request JSON itself); each answer is a JSON
 * object with "RESULT": {err_code, err_msg} and the payload, computed from the request. The
 * blacklist is kept per uid while the server runs.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChatApi {
    private final Map<Long, Set<Long>> blacklists = new ConcurrentHashMap<Long, Set<Long>>();

    public static void register(StubServer server) {
        final ChatApi api = new ChatApi();
        server.handle("/whmp/", ex -> api.answer(ex));
    }

    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/whmp/".length());
        String body = new String(StubServer.readBody(ex), StandardCharsets.UTF_8).trim();
        JSONObject out = new JSONObject();
        try {
            JSONObject req = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
            int code = 0;
            String msg = "";
            switch (path) {
                case "user.basicInfo": {
                    long uid = req.optLong("uid");
                    out.put("uid", uid).put("nickname", "user" + uid)
                            .put("avatar_url", "http://127.0.0.1/avatar/" + uid + ".png");
                    break;
                }
                case "blacklist.add":
                case "blacklist.remove":
                case "blacklist.isAdded":
                case "blacklist.list": {
                    long uid = req.optLong("uid");
                    Set<Long> list = blacklists.computeIfAbsent(uid, k -> new LinkedHashSet<Long>());
                    long black = req.optLong("black_uid");
                    if (path.endsWith("add")) {
                        list.add(black);
                    } else if (path.endsWith("remove")) {
                        list.remove(black);
                    } else if (path.endsWith("isAdded")) {
                        out.put("is_added", list.contains(black));
                    } else {
                        out.put("black_list", new JSONArray(list));
                    }
                    break;
                }
                case "misc.checkUploadPic":
                    out.put("pass", req.optString("url").startsWith("http"));
                    break;
                default:
                    code = 404;
                    msg = "unknown path " + path;
            }
            out.put("RESULT", new JSONObject().put("err_code", code).put("err_msg", msg));
        } catch (JSONException e) {
            StubServer.sendJson(ex, 400, "{}");
            return;
        }
        StubServer.sendJson(ex, 200, out.toString());
    }
}
