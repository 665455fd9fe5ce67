/*
 * Stand-in for the chat's IM server, which the chat's native core keeps a connection to; not that server. A TCP
 * server on a free port of its own at the device's address (the env config, ChatApi's /api/im/env, names it with the
 * code's host name). The wire format is its own and the native stand-in's (stubs/native/lilithchat.c): one line each
 * way, a word, a space and the rest.
 *   From the core: "login {uid, session_id, server_id}", "echo TEXT", and requests "KIND SEQ {json}": send (a chat
 *   message), pull_last, pull_chat {msg_type, target_id, from_msg_id}, pull_common {from_msg_id}.
 *   To the core: "login IM_SESSION_ID", "echo TEXT", "result {SEQ, ACTIONID, DATA}" (ACTIONID 1 to 4 for the
 *   requests in that order; SEQ 0 is a push) and "error SEQ CODE TEXT" (404 for any other request).
 * What it keeps while it runs, computed from the requests: a private chat's messages in the conversation of its two
 * players, other chats' in the sender's, each with the next msg id of its conversation and the server's time; each
 * player's common messages (deliver() with a type other than 2: from a service account, in its conversation) with ids
 * of their own. A message for a logged-in player who didn't send it is pushed to him (chat_msg_push_m; a common one
 * as common_msg_push). deliver() plays another player's client; ChatApi pushes friend requests through push().
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ImServer {
    private final InetAddress address;
    private volatile ServerSocket socket;
    private final Map<Long, Client> online = new ConcurrentHashMap<Long, Client>();
    private final AtomicLong sessions = new AtomicLong();
    // conversation key ("2:low uid:high uid", or "type:target") to its messages, msg id n at n - 1
    private final Map<String, List<JSONObject>> conversations = new ConcurrentHashMap<String, List<JSONObject>>();
    // per player: his conversations ("type:target" as he sees it) and his common messages
    private final Map<Long, Map<String, String>> views = new ConcurrentHashMap<Long, Map<String, String>>();
    private final Map<Long, List<JSONObject>> common = new ConcurrentHashMap<Long, List<JSONObject>>();

    private ImServer(InetAddress address) throws IOException {
        this.address = address;
        setOpen(true);
    }

    public static ImServer start(InetAddress address) throws IOException {
        return new ImServer(address);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Whether the player's client is connected and logged in. */
    public boolean isOnline(long uid) {
        return online.containsKey(uid);
    }

    /**
     * Opens the IM port again (the same one) or closes it with every connection, as the server goes up and down.
     */
    public synchronized void setOpen(boolean open) throws IOException {
        if (!open) {
            socket.close();
            for (Client c : online.values()) {
                c.close();
            }
            return;
        }
        final ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        // Port 0 picks a free port the first time. Reopening binds the previous socket's port, and
        // address reuse lets a just-closed port be bound again.
        s.bind(new InetSocketAddress(address, socket == null ? 0 : socket.getLocalPort()));
        socket = s;
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket connection = s.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                serve(new Client(connection));
                            }
                        });
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "im-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Another player's client sends content to toUid: type 2 in their private chat, another type (e.g. 3, from a
     * service account) as a common message of toUid in the conversation of fromUid. Returns the message as kept.
     */
    public JSONObject deliver(long fromUid, long toUid, int msgType, String content) throws JSONException {
        JSONObject sent = new JSONObject().put("msg_type", msgType).put("target_id", toUid).put("content", content)
                .put("content_type", 1);
        if (msgType == 2) {
            return store(fromUid, sent);
        }
        JSONObject msg;
        synchronized (this) {
            List<JSONObject> list = common.computeIfAbsent(toUid, k -> new ArrayList<JSONObject>());
            // Common message ids count from 1 for each receiving player, apart from the
            // conversation ids. The stored target_id is the sender.
            msg = stamp(sent.put("target_id", fromUid), fromUid, list.size() + 1);
            list.add(msg);
        }
        push(toUid, "common_msg_push", new JSONObject().put("last_common_msg_id", msg.getLong("msg_id")));
        return msg;
    }

    /** Pushes {key: value} to the player when he is logged in. */
    public void push(long uid, String key, Object value) throws JSONException {
        Client c = online.get(uid);
        if (c != null) {
            c.send("result " + new JSONObject().put("SEQ", 0).put("ACTIONID", 0).put("DATA", new JSONObject().put(key, value)));
        }
    }

    private static JSONObject stamp(JSONObject msg, long from, long msgId) throws JSONException {
        return msg.put("uid", from).put("nickname", "user" + from).put("msg_id", msgId)
                .put("timestamp", System.currentTimeMillis());
    }

    /** Keeps a message the player from sent, with the next msg id of its conversation, and pushes it to the other. */
    private JSONObject store(long from, JSONObject sent) throws JSONException {
        int type = sent.optInt("msg_type");
        long target = sent.optLong("target_id");
        // A private chat's key orders the two uids, so 5 writing to 9 and 9 writing to 5 share
        // "2:5:9" and one id sequence.
        String key = type == 2 ? "2:" + Math.min(from, target) + ":" + Math.max(from, target) : type + ":" + target;
        JSONObject msg;
        synchronized (this) {
            List<JSONObject> list = conversations.computeIfAbsent(key, k -> new ArrayList<JSONObject>());
            msg = stamp(new JSONObject(sent.toString()), from, list.size() + 1);
            list.add(msg);
            views.computeIfAbsent(from, k -> new LinkedHashMap<String, String>()).put(type + ":" + target, key);
            if (type == 2) {
                // The receiver sees the private chat under "2:" followed by the sender's uid.
                views.computeIfAbsent(target, k -> new LinkedHashMap<String, String>()).put("2:" + from, key);
            }
        }
        if (type == 2 && target != from) {
            push(target, "chat_msg_push_m", new JSONArray().put(msg));
        }
        return msg;
    }

    /** The messages after fromMsgId (msg id n at n - 1). */
    private static JSONArray after(List<JSONObject> list, long fromMsgId) {
        JSONArray out = new JSONArray();
        // fromMsgId counts the messages already held: 2 starts at index 2, which is msg id 3. A
        // negative value counts as 0.
        for (int i = (int) Math.max(fromMsgId, 0); list != null && i < list.size(); i++) {
            out.put(list.get(i));
        }
        return out;
    }

    private void serve(Client c) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String[] parts = line.split(" ", 3);
                if ("echo".equals(parts[0])) {
                    c.send(line);
                } else if ("login".equals(parts[0])) {
                    JSONObject login = new JSONObject(line.substring(6));
                    if (login.optLong("uid") <= 0 || login.optString("session_id").isEmpty()) {
                        c.send("error 0 401 bad login");
                        break;
                    }
                    c.uid = login.optLong("uid");
                    // A second login for the same uid closes the earlier connection. That
                    // connection's loop then ends, and remove(uid, c) leaves the new entry in
                    // place.
                    Client before = online.put(c.uid, c);
                    if (before != null) {
                        before.close();
                    }
                    c.send("login im-" + c.uid + "-" + sessions.incrementAndGet());
                } else if (parts.length == 3) {
                    // A bad SEQ or JSON ends the whole connection through the catch below.
                    answer(c, parts[0], Integer.parseInt(parts[1]), new JSONObject(parts[2]));
                }
            }
        } catch (IOException | JSONException | NumberFormatException e) {
            // the connection ends
        } finally {
            online.remove(c.uid, c);
            c.close();
        }
    }

    private void answer(Client c, String kind, int seq, JSONObject req) throws JSONException {
        // uid stays 0 until a login succeeds.
        if (c.uid == 0) {
            c.send("error " + seq + " 401 not logged in");
            return;
        }
        JSONObject data = new JSONObject();
        int action;
        switch (kind) {
            case "send": {
                if (req.optInt("msg_type") <= 0 || req.optLong("target_id") <= 0) {
                    c.send("error " + seq + " 400 no conversation");
                    return;
                }
                JSONObject msg = store(c.uid, req);
                data.put("msg_id", msg.getLong("msg_id")).put("timestamp", msg.getLong("timestamp"));
                action = 1;
                break;
            }
            case "pull_last": {
                JSONArray ids = new JSONArray();
                synchronized (this) {
                    for (Map.Entry<String, String> view : views.getOrDefault(c.uid, new LinkedHashMap<String, String>()).entrySet()) {
                        String[] conversation = view.getKey().split(":");
                        ids.put(new JSONObject().put("msg_type", Integer.parseInt(conversation[0]))
                                .put("target_id", Long.parseLong(conversation[1]))
                                .put("last_msg_id", conversations.get(view.getValue()).size()));
                    }
                }
                data.put("last_msg_ids", ids);
                action = 2;
                break;
            }
            case "pull_chat":
            case "pull_common": {
                synchronized (this) {
                    List<JSONObject> list = "pull_common".equals(kind) ? common.get(c.uid) : conversations.get(
                            views.getOrDefault(c.uid, new LinkedHashMap<String, String>())
                                    .get(req.optInt("msg_type") + ":" + req.optLong("target_id")));
                    data.put("msgs", after(list, req.optLong("from_msg_id")));
                }
                action = "pull_common".equals(kind) ? 4 : 3;
                break;
            }
            default:
                c.send("error " + seq + " 404 unknown request " + kind);
                return;
        }
        c.send("result " + new JSONObject().put("SEQ", seq).put("ACTIONID", action).put("DATA", data));
    }

    /** One player's connection. */
    private static class Client {
        final Socket socket;
        volatile long uid;

        Client(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String line) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }
}
