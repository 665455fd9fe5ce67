/*
 * Stand-in for the chat's HTTP API (/whmp/*), not that server. The request body is the packet the
 * native layer packs (in the native stand-in: the request JSON itself); each answer is a JSON
 * object with "RESULT": {err_code, err_msg} and the payload, computed from the request. The
 * blacklist is kept per uid while the server runs; a friend request reaches its player through the
 * IM stand-in's push when he is online. Besides /whmp/*: the env config (the IM stand-in's port), picture uploads
 * (PUT /upload/..., images only), voice files (GET /voice/...), the chat's client log batches and the
 * connection diagnosis report.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatApi {
    // the avatars' URLs: at the chat's env host name, which the device's hosts file points at this server
    private static final String AVATARS = "http://imenv.service.example/avatar/";
    /** The connection diagnosis reports received (their text), in order. */
    public static final List<String> DIAGNOSES = new CopyOnWriteArrayList<String>();
    private final Map<Long, Set<Long>> blacklists = new ConcurrentHashMap<Long, Set<Long>>();
    // pages: friends per uid, friend requests waiting per target uid, channel names
    private final Map<Long, Set<Long>> friends = new ConcurrentHashMap<Long, Set<Long>>();
    private final Map<Long, Map<Long, Long>> friendRequests = new ConcurrentHashMap<Long, Map<Long, Long>>();
    private final Map<Long, String> channelNames = new ConcurrentHashMap<Long, String>();
    /**
     * Request ids start at 1 and are taken under the instance lock in friend.sendRequest, so two
     * requests never share an id while this instance runs.
     */
    private long nextRequestId = 1;
    // pages: receive settings per "uid:target" key (g group, c channel), channel members (uid to role)
    private final Map<String, Integer> recvSettings = new ConcurrentHashMap<String, Integer>();
    private final Map<Long, Map<Long, Integer>> channels = new ConcurrentHashMap<Long, Map<Long, Integer>>();
    private long nextChannelId = 5001;
    private ImServer im;

    public static void register(StubServer server) {
        final ChatApi api = new ChatApi();
        api.im = server.im();
        server.handle("/whmp/", ex -> api.answer(ex));
        // react: the images the chat shows and saves, /avatar/<name>.png: a plain PNG of one colour
        // taken from the name
        server.handle("/avatar/", ex -> {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
            // The colour is the path's String hash with the top byte masked off, so the same
            // avatar name always gives the same colour.
            int colour = ex.getRequestURI().getPath().hashCode() & 0xffffff;
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    image.setRGB(x, y, colour);
                }
            }
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            StubServer.send(ex, 200, "image/png", png.toByteArray());
        });
        // the env config: the IM and API hosts are the host the request came to, the IM port the IM stand-in's
        server.handle("/api/im/env", ex -> {
            try {
                Map<String, String> form = SdkApi.form(ex);
                String host = ex.getRequestHeaders().getFirst("Host");
                int imPort = server.im() == null ? 443 : server.im().getPort();
                JSONObject info = new JSONObject().put("access_type", 1)
                        .put("im_configs", new JSONArray().put(new JSONObject().put("host", host.split(":")[0]).put("port", imPort)
                                .put("detect_port", 443)))
                        .put("biz_configs", new JSONArray().put("https://" + host))
                        .put("biz_detect_port", 443).put("im_proto_version", "1")
                        .put("name", "env-" + form.get("env_id") + "-user-" + form.get("user_id")).put("md5", "");
                StubServer.sendJson(ex, 200, new JSONObject().put("result", "success").put("env_info", info).toString());
            } catch (JSONException e) {
                StubServer.sendJson(ex, 400, "{}");
            }
        });
        // chat core: uploads (PUT /upload + path), the client log batches and the diagnosis report
        server.handle("/upload/", ex -> {
            byte[] body = StubServer.readBody(ex);
            // A body counts as a picture only when it is at least four bytes long and begins with
            // the JPEG start bytes FF D8 or the PNG signature 89 'P' 'N' 'G'. Any other body, or
            // any method but PUT, gets 400 with the same JSON.
            boolean image = body.length > 3 && ((body[0] & 0xff) == 0xff && (body[1] & 0xff) == 0xd8
                    || (body[0] & 0xff) == 0x89 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G');
            String path = ex.getRequestURI().getPath().substring("/upload".length());
            StubServer.sendJson(ex, "PUT".equals(ex.getRequestMethod()) && image ? 200 : 400,
                    "{\"path\":\"" + path + "\",\"size\":" + body.length + "}");
        });
        // pages: voice files, GET /voice/<name>-<seconds>.amr: the AMR header and 50 frames a second,
        // each a one-byte NO_DATA frame
        server.handle("/voice/", ex -> {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("/voice/[^/]*-(\\d{1,2})\\.amr")
                    .matcher(ex.getRequestURI().getPath());
            if (!"GET".equals(ex.getRequestMethod()) || !m.matches()) {
                StubServer.send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            // Each second is 50 one-byte frames after the six-byte header, so /voice/x-3.amr gives
            // 6 + 150 = 156 bytes. The regex takes one or two digits, so the longest file is 99
            // seconds.
            byte[] amr = new byte[6 + 50 * Integer.parseInt(m.group(1))];
            System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, amr, 0, 6);
            java.util.Arrays.fill(amr, 6, amr.length, (byte) 0x7c);
            StubServer.send(ex, 200, "audio/amr", amr);
        });
        server.handle("/log/im_client_log", ex -> {
            String text = new String(gunzip(StubServer.readBody(ex)), StandardCharsets.UTF_8);
            try {
                JSONArray content = new JSONObject(text).optJSONArray("content");
                int rows = content == null ? 0 : content.length();
                StubServer.sendJson(ex, 200, "{\"ret\":\"" + (rows > 0 ? "ok" : "empty") + "\",\"count\":" + rows + "}");
            } catch (JSONException e) {
                StubServer.sendJson(ex, 400, "{}");
            }
        });
        server.handle("/diag/upload", ex -> {
            try {
                JSONObject req = new JSONObject(new String(StubServer.readBody(ex), StandardCharsets.UTF_8));
                String info = new String(java.util.Base64.getMimeDecoder().decode(req.optString("info")), StandardCharsets.UTF_8);
                // A report passes only when its decoded text contains "diagnose start" and its
                // signature is 40 characters long. A failing report is still added to DIAGNOSES.
                boolean ok = info.contains("diagnose start") && req.optString("signature").length() == 40;
                DIAGNOSES.add(info);
                StubServer.sendJson(ex, 200, new JSONObject().put("ret", ok ? "ok" : "fail")
                        .put("data", ok ? "lines " + info.split("\n").length : "bad report").toString());
            } catch (JSONException | IllegalArgumentException e) {
                StubServer.sendJson(ex, 400, "{}");
            }
        });
    }

    private static byte[] gunzip(byte[] body) throws IOException {
        // A body that does not start with the gzip magic 1F 8B passes through unchanged, so the
        // log endpoint reads both gzipped and plain JSON.
        if (body.length < 2 || (body[0] & 0xff) != 0x1f || (body[1] & 0xff) != 0x8b) {
            return body;
        }
        return new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes();
    }

    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/whmp/".length());
        String body = new String(StubServer.readBody(ex), StandardCharsets.UTF_8).trim();
        JSONObject out = new JSONObject();
        try {
            // A body that does not start with { is read as an empty request. Every optLong then
            // gives 0 and every optString an empty string.
            JSONObject req = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
            int code = 0;
            String msg = "";
            switch (path) {
                case "user.basicInfo": {
                    long uid = req.optLong("uid");
                    out.put("uid", uid).put("nickname", "user" + uid)
                            .put("avatar_url", AVATARS + uid + ".png")
                            // uiconfig: the labels shown beside the player's name, by key
                            .put("sub_title_list", new JSONArray()
                                    .put(new JSONObject().put("key", "level").put("content", "Lv" + uid % 100))
                                    .put(new JSONObject().put("key", "title").put("content", "Knight of " + uid)));
                    break;
                }
                case "config.infoUI": {
                    // uiconfig: which label key each slot beside a sender's name shows (no parameters:
                    // the server's one setting)
                    out.put("position1", "title").put("position2", "level").put("position3", "").put("position4", "");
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
                                    .put("avatar_url", AVATARS + listed + ".png"));
                        }
                        out.put("list", players);
                    }
                    break;
                }
                case "user.setAvatar": {
                    // chat core: an avatar must be a picture uploaded to this server
                    String avatar = req.optString("avatar_url");
                    if (!avatar.matches("https?://[^/]+/avatar/" + req.optLong("uid") + "/.+")) {
                        code = 1;
                        msg = "bad avatar_url";
                        break;
                    }
                    out.put("uid", req.optLong("uid")).put("avatar_url", avatar);
                    break;
                }
                case "user.getChatList": {
                    // the player's conversations: one per friend
                    JSONArray users = new JSONArray();
                    for (long friend : friends.computeIfAbsent(req.optLong("uid"), k -> new LinkedHashSet<Long>())) {
                        users.put(new JSONObject().put("id", friend).put("name", "user" + friend)
                                .put("avatar", AVATARS + friend + ".png"));
                    }
                    out.put("user_list", users).put("group_list", new JSONArray()).put("room_list", new JSONArray());
                    break;
                }
                case "misc.checkUploadPic":
                    out.put("pass", req.optString("url").startsWith("http"));
                    break;
                case "friend.list": {
                    JSONArray list = new JSONArray();
                    for (long friend : friends.computeIfAbsent(req.optLong("uid"), k -> new LinkedHashSet<Long>())) {
                        list.put(new JSONObject().put("uid", friend).put("nickname", "user" + friend)
                                .put("avatar_url", AVATARS + friend + ".png")
                                .put("avatar_frame_url", "").put("signature", "")
                                .put("server_time", System.currentTimeMillis() / 1000));
                    }
                    out.put("list", list);
                    break;
                }
                case "friend.sendRequest": {
                    long target = req.optLong("target_uid");
                    // A missing target_uid reads as 0 and is refused, just like a request to
                    // oneself.
                    if (target == 0 || target == req.optLong("uid")) {
                        code = 1;
                        msg = "bad target_uid";
                        break;
                    }
                    long requestId;
                    synchronized (this) {
                        requestId = nextRequestId++;
                    }
                    long from = req.optLong("uid");
                    // Waiting requests are kept per target as request id to sender. acceptRequest
                    // must therefore come with the target's uid and that request id.
                    friendRequests.computeIfAbsent(target, k -> new ConcurrentHashMap<Long, Long>()).put(requestId, from);
                    if (im != null) {
                        im.push(target, "friend_req_push", new JSONObject().put("uid", from).put("request_id", requestId)
                                .put("nickname", "user" + from).put("avatar_url", AVATARS + from + ".png")
                                .put("request_source", req.optInt("request_source")).put("timestamp", System.currentTimeMillis()));
                    }
                    out.put("request_id", requestId);
                    break;
                }
                case "friend.acceptRequest": {
                    long uid = req.optLong("uid");
                    Map<Long, Long> waiting = friendRequests.computeIfAbsent(uid, k -> new ConcurrentHashMap<Long, Long>());
                    // The entry is removed when it is accepted, so each request can be accepted
                    // once. A second accept of the same id gets "no such request".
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
                                    .put("avatar_url", AVATARS + uid + ".png"));
                        }
                    } catch (NumberFormatException e) {
                        // no player has a name for an id
                    }
                    out.put("list", list);
                    break;
                }
                case "group.config": {
                    // react: the group's label slots, the group id in the last one
                    long group = req.optLong("group_id");
                    out.put("group_id", group).put("position1", "nickname").put("position2", "title")
                            .put("position3", "level").put("position4", "group " + group);
                    break;
                }
                case "channel.infoUpdate": {
                    if (req.has("name")) {
                        channelNames.put(req.optLong("channelId"), req.optString("name"));
                    }
                    out.put("channelId", req.optLong("channelId"));
                    break;
                }
                case "user.availableSearch": {
                    // the categories a player browses: the players of his kingdom and of his guild
                    long uid = req.optLong("uid");
                    out.put("list", new JSONArray()
                            .put(new JSONObject().put("type", 1).put("title", "Kingdom")
                                    .put("subtitle", "Players in the kingdom of user" + uid).put("avatar_url", ""))
                            .put(new JSONObject().put("type", 2).put("title", "Guild")
                                    .put("subtitle", "Players in the guild of user" + uid).put("avatar_url", "")));
                    break;
                }
                case "game.users": {
                    // three players of the category: uid * 100 + type * 10 + 1..3
                    long first = req.optLong("uid") * 100 + req.optInt("type") * 10;
                    JSONArray list = new JSONArray();
                    for (long uid = first + 1; uid <= first + 3; uid++) {
                        list.put(new JSONObject().put("uid", uid).put("nickname", "user" + uid)
                                .put("avatar_url", AVATARS + uid + ".png"));
                    }
                    out.put("list", list);
                    break;
                }
                case "user.friendSetting":
                case "user.updateSetting":
                case "group.memberInfo":
                case "group.updateSetting": {
                    boolean user = path.startsWith("user");
                    long target = user ? req.optLong("target_uid") : req.optLong("group_id");
                    // Players use the key "uid:target", groups "uid:gGROUP" and channels
                    // "uid:cCHANNEL", so the three kinds never collide. A key that was never set
                    // reads as 0.
                    String key = req.optLong("uid") + (user ? ":" : ":g") + target;
                    if (path.endsWith("updateSetting")) {
                        recvSettings.put(key, req.optInt("recv_msg_setting"));
                    }
                    out.put("recv_msg_setting", recvSettings.getOrDefault(key, 0));
                    if (!user) {
                        // a group's leader is the player group_id + 1
                        out.put("role", req.optLong("uid") == target + 1 ? 1 : 0);
                    }
                    break;
                }
                case "group.basicInfo": {
                    long group = req.optLong("group_id");
                    out.put("group_id", group).put("group_name", "group" + group)
                            .put("group_avatar_url", AVATARS + "g" + group + ".png");
                    break;
                }
                case "group.members": {
                    // a group's players: its leader group_id + 1 (role 1) and group_id + 2, + 3
                    long group = req.optLong("group_id");
                    JSONArray list = new JSONArray();
                    for (long uid = group + 1; uid <= group + 3; uid++) {
                        list.put(new JSONObject().put("uid", uid).put("nickname", "user" + uid).put("role", uid == group + 1 ? 1 : 0)
                                .put("avatar_url", AVATARS + uid + ".png"));
                    }
                    out.put("list", list);
                    break;
                }
                case "atall.config": {
                    // the leader may mention all three times a day
                    out.put("configs", new JSONArray().put(new JSONObject().put("uid", req.optLong("groupId") + 1)
                            .put("timesPerDay", 3).put("used", 0)));
                    break;
                }
                case "channel.create": {
                    long channel;
                    synchronized (this) {
                        channel = nextChannelId++;
                    }
                    Map<Long, Integer> members = new java.util.LinkedHashMap<Long, Integer>();
                    members.put(req.optLong("uid"), 1);
                    JSONArray uids = req.optJSONArray("memberUids");
                    for (int i = 0; uids != null && i < uids.length(); i++) {
                        members.put(uids.optLong(i), 0);
                    }
                    channels.put(channel, members);
                    channelNames.put(channel, req.optString("name"));
                    out.put("channelId", channel);
                    break;
                }
                case "channel.info":
                case "channel.memList":
                case "channel.memAdd":
                case "channel.memRemove":
                case "channel.quit": {
                    long channel = req.optLong("channelId");
                    // An unknown channelId gets an empty member map, which is kept from then on.
                    // The edits and the listing all run under that map's lock.
                    Map<Long, Integer> members = channels.computeIfAbsent(channel, k -> new java.util.LinkedHashMap<Long, Integer>());
                    JSONArray changed = req.optJSONArray("members");
                    synchronized (members) {
                        for (int i = 0; changed != null && i < changed.length(); i++) {
                            if (path.endsWith("memAdd")) {
                                // putIfAbsent keeps the role a member already has, so adding the
                                // creator again leaves him at role 1.
                                members.putIfAbsent(changed.optLong(i), 0);
                            } else if (path.endsWith("memRemove")) {
                                members.remove(changed.optLong(i));
                            }
                        }
                        if (path.endsWith("quit")) {
                            members.remove(req.optLong("uid"));
                        }
                        JSONArray list = new JSONArray();
                        for (Map.Entry<Long, Integer> member : members.entrySet()) {
                            list.put(new JSONObject().put("uid", member.getKey()).put("role", member.getValue())
                                    .put("nickname", "user" + member.getKey()));
                        }
                        out.put("channelId", channel).put("name", channelNames.getOrDefault(channel, "channel" + channel))
                                .put("members", list);
                    }
                    break;
                }
                case "channel.memSettingUpdate":
                case "channel.memSettingList": {
                    String key = req.optLong("uid") + ":c" + req.optLong("channelId");
                    JSONArray settings = req.optJSONArray("settings");
                    for (int i = 0; settings != null && i < settings.length(); i++) {
                        // Only entries of type 1 change the setting, and with several such entries
                        // the last one's state wins. A request with no settings only reads the
                        // setting.
                        if (settings.optJSONObject(i).optInt("type") == 1) {
                            recvSettings.put(key, settings.optJSONObject(i).optInt("state"));
                        }
                    }
                    out.put("recv_msg_setting", recvSettings.getOrDefault(key, 0));
                    break;
                }
                default:
                    code = 404;
                    msg = "unknown path " + path;
            }
            out.put("RESULT", new JSONObject().put("err_code", code).put("err_msg", msg));
        } catch (JSONException e) {
            // Any JSONException, including a body that starts with { but is not valid JSON, gets
            // 400 "{}" with no RESULT. An unknown path still gets 200, with err_code 404.
            StubServer.sendJson(ex, 400, "{}");
            return;
        }
        StubServer.sendJson(ex, 200, out.toString());
    }
}
