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
    // pages: friends per uid, friend requests waiting per target uid, channel names
    private final Map<Long, Set<Long>> friends = new ConcurrentHashMap<Long, Set<Long>>();
    private final Map<Long, Map<Long, Long>> friendRequests = new ConcurrentHashMap<Long, Map<Long, Long>>();
    private final Map<Long, String> channelNames = new ConcurrentHashMap<Long, String>();
    private long nextRequestId = 1;

    public static void register(StubServer server) {
        final ChatApi api = new ChatApi();
        server.handle("/whmp/", ex -> api.answer(ex));
        // the env config: the IM and API hosts are the host the request came to
        server.handle("/api/im/env", ex -> {
            try {
                java.util.Map<String, String> form = SdkApi.form(ex);
                String host = ex.getRequestHeaders().getFirst("Host");
                JSONObject info = new JSONObject().put("access_type", 1)
                        .put("im_configs", new JSONArray().put(new JSONObject().put("host", host).put("port", 443)
                                .put("detect_port", 443)))
                        .put("biz_configs", new JSONArray().put("https://" + host))
                        .put("biz_detect_port", 443).put("im_proto_version", "1")
                        .put("name", "env-" + form.get("env_id") + "-user-" + form.get("user_id")).put("md5", "");
                StubServer.sendJson(ex, 200, new JSONObject().put("result", "success").put("env_info", info).toString());
            } catch (JSONException e) {
                StubServer.sendJson(ex, 400, "{}");
            }
        });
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
                        // the blacklist page reads the entries as players
                        JSONArray players = new JSONArray();
                        for (long listed : list) {
                            players.put(new JSONObject().put("uid", listed).put("nickname", "user" + listed)
                                    .put("avatar_url", "http://127.0.0.1/avatar/" + listed + ".png"));
                        }
                        out.put("list", players);
                    }
                    break;
                }
                case "misc.checkUploadPic":
                    out.put("pass", req.optString("url").startsWith("http"));
                    break;
                case "friend.list": {
                    JSONArray list = new JSONArray();
                    for (long friend : friends.computeIfAbsent(req.optLong("uid"), k -> new LinkedHashSet<Long>())) {
                        list.put(new JSONObject().put("uid", friend).put("nickname", "user" + friend)
                                .put("avatar_url", "http://127.0.0.1/avatar/" + friend + ".png")
                                .put("avatar_frame_url", "").put("signature", ""));
                    }
                    out.put("list", list);
                    break;
                }
                case "friend.sendRequest": {
                    long target = req.optLong("target_uid");
                    if (target == 0 || target == req.optLong("uid")) {
                        code = 1;
                        msg = "bad target_uid";
                        break;
                    }
                    long requestId;
                    synchronized (this) {
                        requestId = nextRequestId++;
                    }
                    friendRequests.computeIfAbsent(target, k -> new ConcurrentHashMap<Long, Long>()).put(requestId, req.optLong("uid"));
                    out.put("request_id", requestId);
                    break;
                }
                case "friend.acceptRequest": {
                    long uid = req.optLong("uid");
                    Map<Long, Long> waiting = friendRequests.computeIfAbsent(uid, k -> new ConcurrentHashMap<Long, Long>());
                    Long from = waiting.remove(req.optLong("request_id"));
                    if (from == null) {
                        code = 1;
                        msg = "no such request";
                        break;
                    }
                    friends.computeIfAbsent(uid, k -> new LinkedHashSet<Long>()).add(from);
                    friends.computeIfAbsent(from, k -> new LinkedHashSet<Long>()).add(uid);
                    out.put("uid", from);
                    break;
                }
                case "friend.delete": {
                    long uid = req.optLong("uid");
                    long target = req.optLong("target_uid");
                    friends.computeIfAbsent(uid, k -> new LinkedHashSet<Long>()).remove(target);
                    friends.computeIfAbsent(target, k -> new LinkedHashSet<Long>()).remove(uid);
                    break;
                }
                case "user.search": {
                    JSONArray list = new JSONArray();
                    try {
                        long uid = Long.parseLong(req.optString("keyword"));
                        if (uid > 0) {
                            list.put(new JSONObject().put("uid", uid).put("nickname", "user" + uid)
                                    .put("avatar_url", "http://127.0.0.1/avatar/" + uid + ".png"));
                        }
                    } catch (NumberFormatException e) {
                        // no player has a name for an id
                    }
                    out.put("list", list);
                    break;
                }
                case "channel.infoUpdate": {
                    if (req.has("name")) {
                        channelNames.put(req.optLong("channelId"), req.optString("name"));
                    }
                    out.put("channelId", req.optLong("channelId"));
                    break;
                }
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
