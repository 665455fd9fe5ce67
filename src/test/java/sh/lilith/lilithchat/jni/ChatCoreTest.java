/*
 * Runs the chat core end to end under Robolectric: the game's LilithChatUnityPlayerActivity is
 * built, the native core's callbacks into LilithChatInternal are invoked by name through
 * AppStart.nativeCall, and StubServer answers the HTTP and IM traffic. What the game receives is
 * written to a text file whose path goes in the lilithchat.record system property, one line per
 * delivery made of a code and its data; received, replies and unreadForTheGame read it back. Every
 * test begins with start, which runs the core's init and session only on the first call in the
 * JVM, so state and the record carry over between tests. Work ends on other threads, so checks go
 * through waitFor, which idles the main looper between polls.
 */
package sh.lilith.lilithchat.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.support.v7.app.AlertDialog;

import com.activeandroid.ActiveAndroid;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.ImageCropperActivity;
import sh.lilith.lilithchat.activities.LilithChatUnityPlayerActivity;
import sh.lilith.lilithchat.command.CommandRegistry;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.db.ShareMessageDao;
import sh.lilith.lilithchat.common.events.EventListener;
import sh.lilith.lilithchat.common.friends.FriendListManager;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.network.DomainSwitcher;
import sh.lilith.lilithchat.manager.ChatManager;
import sh.lilith.lilithchat.open.LilithChat;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.react.common.RNUtils;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.sdk.logger.LogStore;
import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.start.AppStart;
import stubserver.ChatApi;
import stubserver.ImServer;
import stubserver.StubServer;

/**
 * The chat core's jobs as the game starts them: its activity (the launcher), then the calls the native core makes
 * into LilithChatInternal. What reaches the game is the lilithchat stand-in's record ("code data" lines); the
 * server side is the device's stand-in at the code's own hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatCoreTest {
    /**
     * The player's uid: it appears in the database file name, the expected nickname and the upload
     * paths, and as the target of delivered messages.
     */
    static final long UID = 20001;
    /**
     * A regular expression rather than a URL: it accepts either of the two env hosts, with or
     * without the -bak part, so assertions hold whichever one answered.
     */
    static final String ENV_HOST = "https://imenv(-bak)?\\.service\\.example";
    /**
     * Rebuilt by every start; it is null only before the first one, which is how start decides to
     * run the one-time init.
     */
    static LilithChatUnityPlayerActivity game;
    /**
     * Created once per JVM and kept for all tests, so received sees lines from earlier tests too;
     * checks therefore compare sizes before and after, or look for content unique to the test.
     */
    static File record;

    /**
     * The game's start: its activity (the launcher) for this test's app; once per test JVM, the core's init and
     * the player's session.
     */
    static void start() throws Exception {
        // Only the first call creates the file and publishes its path; later calls keep using the
        // same record.
        if (record == null) {
            record = File.createTempFile("lilithchat", ".txt");
            System.setProperty("lilithchat.record", record.getPath());
        }
        // Android fills in where the APK's native libraries are; Robolectric leaves it empty
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                System.getProperty("java.library.path").split(File.pathSeparator)[0];
        // Read before game is reassigned below, since that assignment makes it non-null.
        boolean first = game == null;
        game = Robolectric.buildActivity(LilithChatUnityPlayerActivity.class).setup().get();
        if (first) {
            // Init and user info go to the core once; later starts build a new activity on top of
            // the session already open.
            call("nativeCallbackInit", new Class<?>[]{String.class, String.class}, "chat-app-key", "en_US");
            call("nativeCallbackSetUserInfo", new Class<?>[]{long.class, String.class, String.class}, UID, "session-1", "s1");
        }
        // Each wait allows 30 s, and on timeout the failure lists the server's requests, which
        // shows how far the start got.
        waitFor(30, "the session's requests after the env config", () -> reached("/whmp/user.getChatList"));
        // the core has the env config's IM host and port and the user: it logs in to the IM stand-in
        waitFor(30, "the IM login", () -> StubServer.device().im().isOnline(UID));
    }

    /**
     * Every native callback goes through here: name and types pick the LilithChatInternal method,
     * and args must line up with types, boxed primitives included.
     */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        return AppStart.nativeCall(LilithChatInternal.class, name, types, args);
    }

    /**
     * Sends the action JSON as UTF-8 bytes, with an empty second buffer and 0 as the last
     * argument; id picks the action, such as 6 to add to the blacklist or 10 to pick an album
     * picture.
     */
    static void action(int id, String json) throws Exception {
        call("nativeCallbackExecuteAction", new Class<?>[]{int.class, byte[].class, byte[].class, int.class},
                id, json.getBytes(StandardCharsets.UTF_8), new byte[0], 0);
    }

    /**
     * Requests are logged as method, host and path separated by spaces, so the leading space ties
     * path to the start of the logged path and keeps it from matching inside a longer one.
     */
    static boolean reached(String path) throws Exception {
        for (String request : StubServer.device().requests()) {
            if (request.contains(" " + path)) {
                return true;
            }
        }
        return false;
    }

    /** What the game received under code, in order. */
    static List<String> received(int code) throws Exception {
        List<String> out = new ArrayList<>();
        // Reads the whole file on every call, which waitFor conditions do on each poll; a line
        // counts only when it starts with the code and a space, so code 1 does not pick up lines
        // of code 10001.
        for (String line : Files.readAllLines(record.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith(code + " ")) {
                // Keeps only what follows the first space: the data without its code.
                out.add(line.substring(line.indexOf(' ') + 1));
            }
        }
        return out;
    }

    /** The replies (code 10002) to action type, in order. */
    static List<JSONObject> replies(int type) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // Replies to other action types are skipped by their "type" field; optInt gives 0 when the
        // field is missing.
        for (String line : received(10002)) {
            JSONObject reply = new JSONObject(line);
            if (reply.optInt("type") == type) {
                out.add(reply);
            }
        }
        return out;
    }

    /** Runs the main looper until the condition holds (answers come on other threads). */
    static void waitFor(int seconds, String what, Callable<Boolean> condition) throws Exception {
        // The deadline is in wall-clock time. Each round idles the main looper first, so
        // main-thread callbacks run before the condition is checked, then sleeps 20 ms to let
        // other threads progress.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // The failure message lists every request the server logged, to show which step never
        // happened.
        fail("timed out waiting for " + what + "; the server got " + StubServer.device().requests());
    }

    @Test
    public void initLoadsTheEnvConfigAndOpensTheSession() throws Exception {
        start();
        assertTrue(reached("/api/im/env"));
        // the env config's hosts (the env host that answered, the diagnosis may ask the other): API and IM
        assertTrue(DomainSwitcher.getInstance().getCurrentHost().matches(ENV_HOST));
        assertTrue(("https://" + SdkSettings.getInstance().getImHost()).matches(ENV_HOST));
        // the session: the player's own database, info and friends; the game hears the unread count
        assertTrue(ActiveAndroid.getDatabase().getPath().endsWith("/lilithchat.db_" + UID + ".db"));
        waitFor(30, "the user info", () -> ("user" + UID).equals(SessionManager.getInstance().getCurrentUser().nickname));
        assertTrue(reached("/whmp/friend.list"));
        // get(0) is the earliest unread report in the record, which spans every test run so far in
        // this JVM.
        assertEquals(0, new JSONObject(received(2).get(0)).getInt("unread_count"));
    }

    @Test
    public void checkNetworkProbesTheEnvHosts() throws Exception {
        start();
        LilithChat.checkNetwork();
        // The pattern accepts the two probe lines in either order, since either probe may finish
        // first.
        waitFor(30, "both probes", () -> NetworkCheckManager.getInstance().getLogs().toString()
                .matches(".*host = imenv\\.service\\.example, time = \\d+.*host = imenv-bak\\.service\\.example, time = \\d+.*"
                        + "|.*host = imenv-bak\\.service\\.example, time = \\d+.*host = imenv\\.service\\.example, time = \\d+.*"));
        assertTrue(NetworkCheckManager.getInstance().getEnvUrl().matches(ENV_HOST + "/api/im/env"));
    }

    @Test
    public void backNotTakenByTheChatGoesToTheGame() throws Exception {
        start();
        final int[] backs = new int[1];
        LilithChat.setLilithChatNativeEventListener(new LilithChat.LilithChatNativeEventListener() {
            @Override
            public void onDefaultBackEventShouldBeHandled() {
                backs[0]++;
            }
        });
        game.onBackPressed();
        // Idling lets any posted forwarding run; a count of exactly one means the press reached
        // the listener once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, backs[0]);
    }

    @Test
    public void chatCommandsAreRegistered() throws Exception {
        start();
        byte[] command = "{\"command_str\":\"/gift\",\"title\":\"Gift\",\"list\":[{\"id\":\"1\",\"title\":\"Sword\"}]}"
                .getBytes(StandardCharsets.UTF_8);
        LilithChatInternal.nativeCallbackAddChatSelectCommand(command);
        // The JSON's list entries become the command's items in order, so the first title is
        // "Sword".
        assertEquals("Sword", CommandRegistry.getInstance().getCommand("/gift").items.get(0).title);
    }

    @Test
    public void nativeLogGoesToTheLogAtItsLevel() throws Exception {
        start();
        LilithChatInternal.nativeCallbackLog(2, "[im] ".getBytes(StandardCharsets.UTF_8), "socket closed".getBytes(StandardCharsets.UTF_8));
        // Level 2 is logged as Log.ERROR, while level 9 leaves no entry at all, as the single
        // expected item shows; each message is the prefix followed by the text.
        LilithChatInternal.nativeCallbackLog(9, "[im] ".getBytes(StandardCharsets.UTF_8), "no level".getBytes(StandardCharsets.UTF_8));
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.startsWith("[im] ")) {
                logged.add(item.type + " " + item.msg);
            }
        }
        assertEquals(Arrays.asList(Log.ERROR + " [im] socket closed"), logged);
    }

    @Test
    public void imConfigSetsTheChatFlags() throws Exception {
        start();
        // Only keys 2 and 4 are sent; the assertions below show which SdkSettings flags they turn
        // on, that debugMode stays off, and that target_id_list's 7 is kept in imConfigArray.
        String config = "[{\"key\":2,\"value\":{\"is_show\":true,\"target_id_list\":[7],\"other_target_type\":3}},"
                + "{\"key\":4,\"value\":{\"is_open\":true}}]";
        call("nativeCallbackSetIMConfig", new Class<?>[]{byte[].class}, (Object) config.getBytes(StandardCharsets.UTF_8));
        assertTrue(SdkSettings.getInstance().testMode);
        assertTrue(SdkSettings.getInstance().logEnabled);
        assertFalse(SdkSettings.getInstance().debugMode);
        assertEquals(7, SdkSettings.getInstance().imConfigArray.getLong(0));
        assertTrue(SdkSettings.getInstance().switched);

        call("nativeCallbackSetIMViewVersion", new Class<?>[]{String.class}, "3.2.1");
        call("nativeCallbackSetIsShowTranslation", new Class<?>[]{boolean.class}, true);
        assertEquals("3.2.1", SdkSettings.getInstance().getVersion());
        assertTrue(SdkSettings.getInstance().showTranslation);
    }

    @Test
    public void actionResultAndNetworkErrorsAreKept() throws Exception {
        start();
        // The result is wrapped in an ACTIONID and DATA envelope; the first entry's ip of
        // im_connect_history is read back from ReactViewManager.
        byte[] history = "{\"ACTIONID\":201,\"DATA\":{\"im_connect_history\":[{\"ip\":\"10.0.0.7\"}]}}".getBytes(StandardCharsets.UTF_8);
        call("nativeCallbackOnActionResult", new Class<?>[]{byte[].class}, (Object) history);
        assertEquals("10.0.0.7", ReactViewManager.getInstance().getImConnectionHistory().getJSONObject(0).getString("ip"));

        // The error text itself is kept among NetworkCheckManager's logs, where the check finds it
        // by substring.
        call("nativeCallbackOnActionError", new Class<?>[]{int.class, int.class, byte[].class},
                0, 300002, "im connect to 10.0.0.7 timed out".getBytes(StandardCharsets.UTF_8));
        assertTrue(NetworkCheckManager.getInstance().getLogs().contains("im connect to 10.0.0.7 timed out"));
    }

    @Test
    public void sentMessageIsSentAndInTheMessageList() throws Exception {
        start();
        final List<ChatMessage> ended = new ArrayList<>();
        // The send ends on another thread, so the list is guarded by its own lock both here and in
        // the wait below.
        EventListener listener = event -> {
            synchronized (ended) {
                ended.add((ChatMessage) event.payload);
            }
        };
        // Listening for both success and failure lets the wait end either way; the status
        // assertion afterwards tells the two apart.
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.SEND_CHAT_MSG_SUCCEED, listener);
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.SEND_CHAT_MSG_FAILED, listener);
        try {
            // The message goes to conversation (2, 31), which the DAO check at the end reads back.
            call("nativeCallbackSendMessage", new Class<?>[]{long.class, int.class, int.class, String.class, String.class},
                    31L, 2, 1, "hello from the game", "guild-7");
            waitFor(30, "the end of the send", () -> {
                synchronized (ended) {
                    return !ended.isEmpty();
                }
            });
        } finally {
            // Removed in finally, so a timeout does not leave this listener on the shared
            // dispatcher for later tests.
            MessageDispatcher.getInstance().removeListenerFromAll(listener);
        }
        // sent, with the IM stand-in's msg id: the first of the conversation
        assertEquals(512, ended.get(0).getStatus());
        assertEquals(1, ended.get(0).msgId);
        // Callback id 7001 tags this list request; the answer comes as a code 10001 line carrying
        // callback_id 7001, which is how it is told apart from other lists in the shared record.
        call("nativeCallbackGetChatMessageList",
                new Class<?>[]{long.class, long.class, int.class, long.class, int.class, int.class, int.class},
                7001L, 31L, 2, 0L, 20, 0, 0);
        waitFor(30, "the message list", () -> received(10001).toString().contains("\"callback_id\":7001"));
        JSONObject list = null;
        // If 7001 appears on more than one line, the last one wins.
        for (String line : received(10001)) {
            if (new JSONObject(line).getLong("callback_id") == 7001) {
                list = new JSONObject(line);
            }
        }
        JSONArray messages = list.getJSONArray("chat_message_list");
        assertEquals(1, messages.length());
        assertEquals("hello from the game", messages.getJSONObject(0).getString("content"));
        assertEquals(UID, messages.getJSONObject(0).getLong("uid"));
        assertEquals("hello from the game", ConversationMessageDao.getConversationMessage(2, 31L).content);
    }

    @Test
    public void mentionAllMessageIsSent() throws Exception {
        start();
        // The tip value is not what gets stored: the conversation shows the localized mention-all
        // string from R, a newline, then the text.
        action(3, "{\"content\":\"raid at eight\",\"target_id\":41,\"chat_type\":1,\"tip\":\"everyone\"}");
        String expected = game.getString(R.string.lilithchat_sdk_mention_all_members) + "\nraid at eight";
        waitFor(30, "the message in the group conversation", () -> ConversationMessageDao.getConversationMessage(1, 41L) != null
                && expected.equals(ConversationMessageDao.getConversationMessage(1, 41L).content));
    }

    @Test
    public void sharedCardIsSentToTheConversation() throws Exception {
        start();
        // The share becomes the latest entry of conversation (2, 42), with the title in brackets,
        // "[Event]", as its content and content type 10, the type MessageFactoryLayoutTest builds
        // as a game share card.
        byte[] share = ("{\"share_type\":2,\"target_id\":42,\"chat_type\":2,\"title\":\"Event\",\"content\":\"Join us\","
                + "\"title_bg_color\":\"#ff0000\",\"content_img_url\":\"http://127.0.0.1/event.png\"}").getBytes(StandardCharsets.UTF_8);
        call("nativeCallbackExecuteShareMessage", new Class<?>[]{byte[].class}, (Object) share);
        waitFor(30, "the card in the conversation", () -> ConversationMessageDao.getConversationMessage(2, 42L) != null
                && "[Event]".equals(ConversationMessageDao.getConversationMessage(2, 42L).content));
        assertEquals(10, ConversationMessageDao.getConversationMessage(2, 42L).contentType);
    }

    @Test
    public void pushedMessageReachesTheGameAsUnread() throws Exception {
        start();
        JSONObject pushed = new JSONObject().put("msg_id", 601).put("msg_type", 2).put("target_id", UID)
                .put("uid", 32).put("nickname", "Carol").put("content", "hi there").put("content_type", 1)
                .put("timestamp", 1000);
        // Here the pushed message arrives inside a heartbeat response under chat_msg_push_m, not
        // as an IM delivery from the server.
        byte[] heartbeat = new JSONObject().put("chat_msg_push_m", new JSONArray().put(pushed)).toString()
                .getBytes(StandardCharsets.UTF_8);
        call("nativeCallbackHeartbeatResp", new Class<?>[]{byte[].class}, (Object) heartbeat);
        waitFor(30, "the message for the game", () -> received(1).toString().contains("hi there"));
        // The unread count for sender 32 in chat type 2 is read at once and is 1; the game's total
        // under code 2 comes later and only has to be at least 1, since earlier tests may have
        // left unread messages.
        assertEquals(1, call("nativeCallbackGetChatUnreadCount", new Class<?>[]{long.class, int.class}, 32L, 2));
        waitFor(30, "the unread count for the game", () -> received(2).toString().matches(".*\"unread_count\":[1-9].*"));
    }

    /** The game's unread count, as it last heard it. */
    static int unreadForTheGame() throws Exception {
        List<String> counts = received(2);
        // 0 when nothing has been reported yet; otherwise the value on the newest line, since the
        // record keeps every report.
        return counts.isEmpty() ? 0 : new JSONObject(counts.get(counts.size() - 1)).getInt("unread_count");
    }

    @Test
    public void friendsMessageIsPushedToTheGameAsUnread() throws Exception {
        start();
        // Read before the delivery, so the wait below can expect exactly one more, whatever
        // earlier tests left unread.
        int unread = unreadForTheGame();
        // player 33's client sends to the user, who is online: the IM stand-in pushes it
        StubServer.device().im().deliver(33, UID, 2, "pushed to you");
        waitFor(30, "the message for the game", () -> received(1).toString().contains("pushed to you"));
        assertEquals(1, call("nativeCallbackGetChatUnreadCount", new Class<?>[]{long.class, int.class}, 33L, 2));
        waitFor(30, "the unread count for the game", () -> unreadForTheGame() == unread + 1);
    }

    @Test
    public void messageSentWhileAwayIsPulledAtLogin() throws Exception {
        start();
        ImServer im = StubServer.device().im();
        // the game's activity stops: the chat closes its IM connection
        LilithChat.onStop();
        // The message is delivered only after the user is offline, so it cannot be pushed and has
        // to be pulled at the next login.
        waitFor(30, "the user offline", () -> !im.isOnline(UID));
        im.deliver(34, UID, 2, "while you were away");
        // and starts again: the core logs in, the chat pulls what is newer than it has
        LilithChat.onStart();
        waitFor(30, "the pulled message for the game", () -> received(1).toString().contains("while you were away"));
        assertEquals("while you were away", ConversationMessageDao.getConversationMessage(2, 34L).content);
    }

    @Test
    public void serviceNoticeIsPulledAsACommonMessage() throws Exception {
        start();
        // a service account's notice is one of the user's common messages: announced (common_msg_push), then pulled
        StubServer.device().im().deliver(9001, UID, 3, "maintenance at noon");
        waitFor(30, "the notice for the game", () -> received(1).toString().contains("maintenance at noon"));
        assertEquals("maintenance at noon", ConversationMessageDao.getConversationMessage(3, 9001L).content);
    }

    @Test
    public void blacklistAddRemoveAndList() throws Exception {
        start();
        action(6, "{\"black_uid\":555}");
        // Each action waits for its reply before the next is sent, so the indexes into replies(6)
        // follow the order of the adds.
        waitFor(30, "the first add", () -> replies(6).size() == 1);
        action(6, "{\"black_uid\":556}");
        waitFor(30, "the second add", () -> replies(6).size() == 2);
        action(7, "{\"black_uid\":556}");
        waitFor(30, "the removal", () -> replies(7).size() == 1);
        // a forced fetch joins one under way (CacheManager), whose answer may predate the removal
        waitFor(30, "a list without the removed user", () -> {
            int asked = replies(8).size();
            action(8, "{\"force\":true}");
            waitFor(30, "the list", () -> replies(8).size() == asked + 1);
            JSONArray list = replies(8).get(asked).getJSONObject("response").getJSONArray("black_list");
            return list.length() == 1 && list.getJSONObject(0).getLong("uid") == 555;
        });

        // Only the second add and the removal are checked for success; the first add's reply is
        // only counted.
        assertTrue(replies(6).get(1).getJSONObject("response").getBoolean("success"));
        assertTrue(replies(7).get(0).getJSONObject("response").getBoolean("success"));
    }

    @Test
    public void unknownActionIdIsIgnored() throws Exception {
        start();
        // Counts every line of the shared record, not just replies; action 99 must add none, even
        // after the looper is idled.
        int before = Files.readAllLines(record.toPath()).size();
        action(99, "{\"black_uid\":555}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, Files.readAllLines(record.toPath()).size());
    }

    @Test
    public void voiceRoomActionsAreNotSupported() throws Exception {
        start();
        // Ids 11 to 16 all get the same room JSON, and none of them is answered.
        for (int id = 11; id <= 16; id++) {
            action(id, "{\"room_id\":\"r1\",\"enable\":true}");
        }
        shadowOf(Looper.getMainLooper()).idle();
        // this build has no voice room: ChatManager answers "not supported" and the game gets no reply
        assertFalse(ChatManager.getInstance().isSupported());
        for (int id = 11; id <= 16; id++) {
            assertTrue(replies(id).isEmpty());
        }
    }

    @Test
    public void ownProfileFlagAndShareCardState() throws Exception {
        start();
        // Action 17 takes effect on the current user at once, so no wait is needed before the
        // check.
        action(17, "{\"is_show\":false}");
        assertFalse(SessionManager.getInstance().getCurrentUser().showing);

        // The pending count is taken with the configured retry count: share 900 marked unread
        // makes one pending, and marked read leaves none.
        int retry = SdkSettings.getInstance().retryCount;
        action(18, "{\"share_message_id\":900,\"share_message_type\":3,\"is_read\":false}");
        assertEquals(1, ShareMessageDao.countPendingShareMessages(retry));
        action(18, "{\"share_message_id\":900,\"share_message_type\":3,\"is_read\":true}");
        assertEquals(0, ShareMessageDao.countPendingShareMessages(retry));
    }

    /** A picture the player has: a PNG file. */
    static File picture() throws Exception {
        File picture = File.createTempFile("album", ".png");
        // A 64x48 RGB image, all black; its size later shows up as _64x48 in the uploaded URL.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
        return picture;
    }

    /**
     * The player grants the permission after the rationale; the chat then starts one activity for requestCode
     * (once: the permission result reaches its one requester once).
     */
    static ShadowActivity.IntentForResult grant(int permissionCode, String[] permissions, int requestCode) throws Exception {
        waitFor(30, "the rationale dialog", () -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        int[] granted = new int[permissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The permission result is handed to the activity directly, with every requested
        // permission granted.
        game.onRequestPermissionsResult(permissionCode, permissions, granted);
        return started(requestCode);
    }

    /** The one activity the game started for requestCode. */
    static ShadowActivity.IntentForResult started(int requestCode) throws Exception {
        ShadowActivity shadow = shadowOf(game);
        List<ShadowActivity.IntentForResult> found = new ArrayList<>();
        Callable<Boolean> opened = () -> {
            // Drains the queue of started activities each round, keeping those for requestCode;
            // others are removed from the queue and dropped.
            for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
                if (started.requestCode == requestCode) {
                    found.add(started);
                }
            }
            return !found.isEmpty();
        };
        waitFor(30, "the activity for " + requestCode, opened);
        // After the first match, one more idle and drain catch a second start for the same code,
        // which the size check then rejects.
        shadowOf(Looper.getMainLooper()).idle();
        opened.call();
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** The player picks the picture in the album. */
    static void pickFromAlbum(int permissionCode, String[] permissions, int albumCode, File picture) throws Exception {
        Intent album = grant(permissionCode, permissions, albumCode).intent;
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(picture.getPath());
        // The album's answer: the chosen path plus the picture's size, 64x48, under the extras the
        // chat reads.
        shadowOf(game).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result_selected_images", chosen)
                .putExtra("result_selected_image_width", 64).putExtra("result_selected_image_height", 48));
    }

    /** The camera app takes an 80x60 photo: a JPEG at the output the chat asked for. */
    static void takePhoto(int permissionCode, String[] permissions, int cameraCode) throws Exception {
        Intent camera = grant(permissionCode, permissions, cameraCode).intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The camera writes to the Uri the chat put in EXTRA_OUTPUT; a supplier registered for
        // that Uri makes the content resolver return this 80x60 JPEG when the chat opens it.
        shadowOf(game.getContentResolver()).registerInputStreamSupplier(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(jpeg.toByteArray()));
        // The camera's result intent is empty; the picture is read from the output Uri instead.
        shadowOf(game).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void albumPictureIsUploadedForTheGame() throws Exception {
        start();
        // max_image_side is 512, and the 64x48 picture is smaller, so the URL still carries its
        // own size.
        action(10, "{\"max_image_side\":512}");
        // This action uses permission code 5001 and album code 5003; the album avatar below uses
        // 2001 and 2003 and asks for storage writes as well.
        pickFromAlbum(5001, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5003, picture());

        waitFor(30, "the reply", () -> replies(10).size() == 1);
        String url = replies(10).get(0).getJSONObject("response").getString("image_url");
        // The URL names the uid and the picture's size; the upload went to /upload followed by the
        // URL's path from /avatar on, as in /upload/avatar/20001/123_64x48.jpg.
        assertTrue(url, url.matches(ENV_HOST + "/avatar/" + UID + "/\\d+_64x48\\.jpg"));
        assertTrue(reached("/upload" + url.substring(url.indexOf("/avatar"))));
        // checkUploadPic is requested for chat pictures; the avatar tests do not look for it.
        assertTrue(reached("/whmp/misc.checkUploadPic"));
    }

    @Test
    public void albumAvatarIsUploadedAndSet() throws Exception {
        start();
        action(5, "{}");
        pickFromAlbum(2001, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                2003, picture());

        waitFor(30, "the reply", () -> replies(5).size() == 1);
        String url = replies(5).get(0).getJSONObject("response").getString("avatar_url");
        assertTrue(url, url.matches(ENV_HOST + "/avatar/" + UID + "/\\d+_64x48\\.jpg"));
        assertTrue(reached("/upload" + url.substring(url.indexOf("/avatar"))));
        // The avatar action also stores the URL as the current user's avatar.
        assertEquals(url, SessionManager.getInstance().getCurrentUser().avatarUrl);
    }

    @Test
    public void cameraPictureIsUploadedForTheGame() throws Exception {
        start();
        action(9, "{}");
        takePhoto(5002, new String[]{Manifest.permission.CAMERA}, 5004);

        waitFor(30, "the reply", () -> replies(9).size() == 1);
        String url = replies(9).get(0).getJSONObject("response").getString("image_url");
        assertTrue(url, url.matches(ENV_HOST + "/avatar/" + UID + "/\\d+_80x60\\.jpg"));
        assertTrue(reached("/upload" + url.substring(url.indexOf("/avatar"))));
        assertTrue(reached("/whmp/misc.checkUploadPic"));
    }

    @Test
    public void cameraAvatarIsCroppedUploadedAndSet() throws Exception {
        start();
        action(4, "{}");
        // Camera and storage permissions under 2002, the camera under 2004, then the cropper is
        // started under 2007.
        takePhoto(2002, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2004);
        // the player crops it square and takes the crop
        Intent crop = started(2007).intent;
        // The cropper is built from the intent the chat sent, and confirming it produces the
        // result that is handed back to the game for that intent.
        ImageCropperActivity cropper = Robolectric.buildActivity(ImageCropperActivity.class, crop).setup().get();
        cropper.findViewById(R.id.ucrop_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(game).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        waitFor(30, "the reply", () -> replies(4).size() == 1);
        String url = replies(4).get(0).getJSONObject("response").getString("avatar_url");
        // The 80x60 photo cropped square comes out 60x60, the shorter side.
        assertTrue(url, url.matches(ENV_HOST + "/avatar/" + UID + "/\\d+_60x60\\.jpg"));
        assertTrue(reached("/upload" + url.substring(url.indexOf("/avatar"))));
        assertEquals(url, SessionManager.getInstance().getCurrentUser().avatarUrl);
    }

    @Test
    public void clientLogsAreUploaded() throws Exception {
        start();
        // the reporting timer sends every 30 seconds from the init
        waitFor(45, "the client log upload", () -> StubServer.device().requests().contains("POST logs.example:11080 /log/im_client_log"));
        // After the upload the sent items are gone from LogStore, so fetching up to ten returns
        // none.
        waitFor(30, "the uploaded logs dropped", () -> LogStore.fetchItems(10).isEmpty());
    }

    /** Runs the connection diagnosis as the chat's UI starts it; the reports the stand-in got meanwhile. */
    static String diagnose() throws Exception {
        final List<Integer> states = new ArrayList<>();
        EventListener listener = new EventListener() {
            @Override
            public void onReceiveMessage(MessageEvent event) {
                synchronized (states) {
                    // Each progress event carries a status; 1 or -1 ends the wait, and only 1
                    // passes the check afterwards.
                    states.add(((ReadableMap) event.payload).getInt("status"));
                }
            }
        };
        // DIAGNOSES grows across runs; its size before starting marks where this run's reports
        // begin, and the returned text joins only those.
        int reports = ChatApi.DIAGNOSES.size();
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.DIAGNOSE_UPLOAD_PROGRESS_CHANGED, listener);
        // Started as the React bridge would, from a new RNUtils on the application context.
        new RNUtils(new ReactApplicationContext(RuntimeEnvironment.getApplication())).startDiagnose();
        try {
            waitFor(30, "the diagnosis", () -> {
                synchronized (states) {
                    return states.contains(1) || states.contains(-1);
                }
            });
        } finally {
            MessageDispatcher.getInstance().removeListenerFromAll(listener);
        }
        assertTrue(StubServer.device().requests().contains("POST im-diag.example:8080 /diag/upload"));
        assertTrue(states.toString(), states.contains(1));
        return String.join("\n", ChatApi.DIAGNOSES.subList(reports, ChatApi.DIAGNOSES.size()));
    }

    @Test
    public void diagnosisReportIsUploaded() throws Exception {
        start();
        String report = diagnose();
        assertTrue(report, report.contains("socket_connect ok, ip: " + SdkSettings.getInstance().getImHost()));
        assertTrue(report, report.contains("send_echo ok,receive response ok"));
        // the chat connects again after it; then the IM port closes
        ImServer im = StubServer.device().im();
        // The port is closed only after the reconnect, so the second diagnosis starts from the
        // same logged-in state as the first.
        waitFor(30, "the IM login again", () -> im.isOnline(UID));
        im.setOpen(false);
        try {
            report = diagnose();
        } finally {
            // Reopened in finally, so a failed diagnosis does not leave the IM server closed for
            // later tests in this JVM.
            im.setOpen(true);
        }
        assertTrue(report, report.contains("socket_connect fail, ip: " + SdkSettings.getInstance().getImHost()));
    }
}
