/*
 * Drives each native module of the React package the way the JS bridge would, against a chat
 * started through the game's native calls and a local StubServer. Setup starts the chat, builds
 * every module from LilithReactPackage with a RecordingContext and keys them by their JS name,
 * then resumes the context on the activity. Each test calls one module method with an Answer's
 * promise and waits on it. It then checks the resolved value, the events recorded on the context,
 * the lines written to the game's notification file, or the requests the server saw. Every wait
 * goes through waitFor, which also runs the main looper.
 */
package sh.lilith.lilithchat.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sh.lilith.lilithchat.react.ReactTestEnv.UID;
import static sh.lilith.lilithchat.react.ReactTestEnv.gameNotifications;
import static sh.lilith.lilithchat.react.ReactTestEnv.waitFor;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.LilithChatUnityPlayerActivity;
import sh.lilith.lilithchat.common.db.UserBasicInfoDao;
import sh.lilith.lilithchat.lib.util.StorageUtils;
import sh.lilith.lilithchat.pages.chat.voice.VoiceDownloader;
import sh.lilith.lilithchat.pages.chat.voice.VoicePlayHelper;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.providers.SDKFileProvider;
import sh.lilith.lilithchat.react.ReactTestEnv.Answer;
import sh.lilith.lilithchat.react.ReactTestEnv.RecordingContext;
import sh.lilith.lilithchat.react.common.InputDialogManager;
import sh.lilith.lilithchat.react.common.RNNotifierWrapper;
import sh.lilith.lilithchat.react.common.RNUIConfigManagerWrapper;
import sh.lilith.lilithchat.react.common.RNUserSessionWrapper;
import sh.lilith.lilithchat.react.common.RNUtils;
import sh.lilith.lilithchat.react.common.RNViewEventWrapper;
import sh.lilith.lilithchat.react.common.VoiceRecordManager;
import sh.lilith.lilithchat.react.network.RNHttpCacheDataClientWrapper;
import sh.lilith.lilithchat.react.network.RNHttpDataClientWrapper;
import sh.lilith.lilithchat.react.network.RNHttpDataManagerWrapper;
import sh.lilith.lilithchat.react.views.RNInputDialog;
import stubserver.StubServer;

/** The chat's native modules called as React Native calls them from JS, with the chat started by the game. */
@RunWith(RobolectricTestRunner.class)
public class ReactModulesTest {
    /**
     * The launcher activity from ReactTestEnv.startChat; modules that need a current activity get
     * it through the onHostResume call in setup.
     */
    private LilithChatUnityPlayerActivity activity;
    private RecordingContext context;
    /**
     * Modules are keyed by getName(), the same names JS uses, so a test fetches one with the
     * string JS would call and casts it to its class; a duplicate name would keep the module built
     * last.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();

    @Before
    public void startChatAndReact() throws Exception {
        activity = ReactTestEnv.startChat();
        context = new RecordingContext();
        // Every module the package creates is registered, not only the ones a test calls.
        for (NativeModule module : new LilithReactPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        // Resuming the host hands the activity to the context, so modules that look up the current
        // activity or follow host lifecycle see it from here on.
        context.onHostResume(activity);
    }

    @After
    public void stopChat() {
        ReactTestEnv.stopChat();
    }

    /** Another player's request straight to the stand-in server; returns its answer. */
    private static JSONObject otherPlayerPosts(String path, String json) throws Exception {
        // The request goes past the chat's own client, so it acts as a second player changing
        // server state that the chat then reads.
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.device().getBaseUrl() + path).openConnection();
        // Turning on output makes HttpURLConnection send the body as a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // response body as one token; an empty body would throw NoSuchElementException.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    public void notifierTellsTheGameTheCommandJsSelected() throws Exception {
        Answer answer = new Answer();
        ((RNNotifierWrapper) modules.get("LLCNotifier")).notifyForChatSelectCommand("roll", "3", "dice", answer.promise);

        // The promise resolves with true, and the notification file must then hold a line with the
        // code 7 followed by the command, its id and ext_content as JSON.
        assertEquals(true, answer.get());
        assertTrue(gameNotifications().contains("7 {\"command_str\":\"roll\",\"id\":\"3\",\"ext_content\":\"dice\"}"));
    }

    @Test
    public void uiConfigManagerLoadsAGroupsLabelSlots() throws Exception {
        Answer answer = new Answer();
        ((RNUIConfigManagerWrapper) modules.get("LLCUIConfigManager")).loadGroupViewConfig(55, answer.promise);

        ReadableMap config = (ReadableMap) answer.get();
        // Numbers cross the bridge as doubles, hence getDouble with a zero delta for the group id.
        assertEquals(55, config.getDouble("targetId"), 0);
        assertEquals("group 55", config.getString("position4"));
        // The config must have been fetched from the server: its request log holds the group
        // config path.
        assertTrue(StubServer.device().requests().toString().contains("/whmp/group.config"));
    }

    @Test
    public void userSessionGivesTheSignedInUser() throws Exception {
        Answer answer = new Answer();
        ((RNUserSessionWrapper) modules.get("LLCUserSession")).userInfo(answer.promise);

        // Read as a double, as JS numbers arrive; it must equal the UID that startChat signed in.
        assertEquals(UID, ((ReadableMap) answer.get()).getDouble("uid"), 0);
    }

    @Test
    public void viewEventGivesTheContainerSizeInDp() throws Exception {
        Answer answer = new Answer();
        ((RNViewEventWrapper) modules.get("LLCViewEvent")).getContainerSize(answer.promise);

        // The expected size converts the content view's pixels to dp the same way, for example 720
        // px wide at density 2.0 gives 360, with Math.round settling fractional results.
        View content = activity.findViewById(android.R.id.content);
        float density = activity.getResources().getDisplayMetrics().density;
        ReadableMap size = (ReadableMap) answer.get();
        assertEquals(Math.round(content.getWidth() / density), size.getInt("width"));
        assertEquals(Math.round(content.getHeight() / density), size.getInt("height"));
    }

    @Test
    public void utilsTellTheGameOfAnAvatarClickAndKeepTheTextSize() throws Exception {
        RNUtils utils = (RNUtils) modules.get("LLCUtils");
        // The avatar click takes no promise, so its effect is only checked through the
        // notification file below.
        utils.notifyUserAvatarClicked(42);
        Answer saved = new Answer();
        utils.setAppConfig(3, saved.promise);
        // Waiting for the save first makes getAppConfig read the stored text size 3 and not an
        // earlier value.
        saved.get();
        Answer textSize = new Answer();
        utils.getAppConfig(textSize.promise);

        assertTrue(gameNotifications().contains("12 {\"uid\":42}"));
        assertEquals(3, textSize.get());
    }

    @Test
    public void utilsAskTheSdkToBindTheAccount() throws Exception {
        ((RNUtils) modules.get("LLCUtils")).startBind();

        Intent bind = null;
        // All broadcasts sent during the test are scanned, and the last one whose action is the
        // package name plus ".lilith.outside" is taken as the bind request.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((activity.getPackageName() + ".lilith.outside").equals(sent.getAction())) {
                bind = sent;
            }
        }
        // The extra must be 1000; -1 is only the default for a missing extra.
        assertEquals(1000, bind.getIntExtra("type", -1));
    }

    @Test
    public void cacheDataClientLoadsTheContactsAndKeepsTheirProfiles() throws Exception {
        // User 7 asks to be friends with the signed-in user and the second request accepts, so the
        // server's contact list holds user 7 before the module loads it.
        long requestId = otherPlayerPosts("/whmp/friend.sendRequest", "{\"uid\":7,\"target_uid\":" + UID + "}").getLong("request_id");
        otherPlayerPosts("/whmp/friend.acceptRequest", "{\"uid\":" + UID + ",\"request_id\":" + requestId + "}");

        Answer answer = new Answer();
        ((RNHttpCacheDataClientWrapper) modules.get("LLCHttpCacheDataClient")).loadContactList(UID, true, answer.promise);

        ReadableMap result = (ReadableMap) answer.get();
        assertEquals(0, result.getInt("code"));
        ReadableArray contacts = result.getMap("data").getArray("list");
        boolean listed = false;
        for (int i = 0; i < contacts.size(); i++) {
            // Uids arrive as doubles and compare numerically with 7; the |= keeps the flag true
            // once any entry matches.
            listed |= contacts.getMap(i).getDouble("uid") == 7;
        }
        assertTrue(listed);
        // Listed contacts' profiles are stored after the promise resolves, so the test polls until
        // the row for user 7 exists before reading its nickname.
        waitFor("the contact's profile", () -> UserBasicInfoDao.getUserBasicInfo(7) != null);
        assertEquals("user7", UserBasicInfoDao.getUserBasicInfo(7).nickname);
    }

    @Test
    public void dataClientAcceptsAFriendRequestForJs() throws Exception {
        long requestId = otherPlayerPosts("/whmp/friend.sendRequest", "{\"uid\":8,\"target_uid\":" + UID + "}").getLong("request_id");

        // The params are shaped as JS sends them: the uid as a double and the request id as a
        // string.
        JavaOnlyMap params = JavaOnlyMap.of("uid", (double) UID, "request_id", String.valueOf(requestId));
        Answer answer = new Answer();
        ((RNHttpDataClientWrapper) modules.get("LLCHttpDataClient")).sendRequest("/whmp/friend.acceptRequest", params, answer.promise);

        ReadableMap result = (ReadableMap) answer.get();
        assertEquals(0, result.getInt("code"));
        // The accept answer carries the requester's uid, 8, in its data map.
        assertEquals(8, result.getMap("data").getDouble("uid"), 0);
    }

    @Test
    public void inputDialogSendsWhatThePlayerTypesToJs() throws Exception {
        // The dialog opens with "hi" already in its field; it shows asynchronously, so the test
        // waits until the latest dialog is a showing RNInputDialog.
        InputDialogManager.getInstance().showWithText("hi", "say something");
        waitFor("the input dialog", () -> ShadowDialog.getLatestDialog() instanceof RNInputDialog && ShadowDialog.getLatestDialog().isShowing());
        // The "!" is appended rather than replacing the text, so the change event must carry both
        // the typed part, "!", and the full text, "hi!".
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.lilithchat_sdk_inputdialog_edittext)).append("!");
        dialog.findViewById(R.id.lilithchat_sdk_inputdialog_send).performClick();

        // Events come in the order JS received them: a type 1 text change from the append, then
        // types 2 and 3 after the send click.
        List<ReadableMap> events = context.events("LLCInputDialogTextChanged");
        assertEquals(1, events.get(0).getInt("type"));
        assertEquals("!", events.get(0).getString("text"));
        assertEquals("hi!", events.get(0).getString("fullText"));
        assertEquals(2, events.get(1).getInt("type"));
        assertEquals(3, events.get(2).getInt("type"));
    }

    @Test
    public void voiceRecordForJsEndsWithTheFileAndItsLength() throws Exception {
        // a phone with its storage mounted, the player allowed the chat to record
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // the microphone gives silence at its rate: 8 kHz, 16 bits
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // start is set on the first read; given counts every byte handed out so far.
            private long start;
            private long given;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (start == 0) {
                    start = System.currentTimeMillis();
                }
                given += size;
                try {
                    // Each read sleeps until given/16 ms after start, as 8 kHz at 16 bits is 16
                    // bytes per ms: after 3200 bytes the source waits until 200 ms have passed, so
                    // a recording's length follows wall-clock time.
                    Thread.sleep(Math.max(0, start + given / 16 - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    // An interrupted read reports zero bytes instead of throwing.
                    return 0;
                }
                return size;
            }
        });
        // Android's player reads the AMR file's length: one byte per 20 ms frame after its 6-byte header
        final File records = StorageUtils.getCacheDir(activity, "cache/audlocal");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File f : records.listFiles()) {
                // A file matches when the URI the chat's FileProvider gives for it turns into the
                // same DataSource the shadow player was set up with.
                if (DataSource.toDataSource(activity, SDKFileProvider.getUriForFile(activity, f.getPath())).equals(source)) {
                    // The duration is (length - 6) * 20 ms: a 156-byte file has 150 frames, 3000
                    // ms.
                    return new ShadowMediaPlayer.MediaInfo((int) (f.length() - 6) * 20, 0);
                }
            }
            // Any other source gets no media info.
            return null;
        });
        VoiceRecordManager.getInstance().startRecord();
        // Recording has begun once JS got the type 2 event.
        waitFor("the recorder", () -> recordEvents(2) != null);
        // the player holds the button: the code takes records under a second as cancelled, and
        // files of 100 bytes or less (about 2 s of the encoder stand-in's one-byte frames) as failed
        long pressed = System.currentTimeMillis();
        waitFor("a held button", () -> System.currentTimeMillis() - pressed > 3000);
        // stopRecord(true) ends a record held for more than three seconds, past both the
        // one-second cancel limit and the 100-byte failure limit.
        VoiceRecordManager.getInstance().stopRecord(true);

        waitFor("the record", () -> recordEvents(4) != null);
        ReadableMap record = recordEvents(4).getMap("data");
        // The type 4 event's data names the file and its duration in seconds; the file must hold
        // more than its 6-byte header.
        assertTrue(new File(record.getString("path")).length() > 6);
        assertTrue(record.getInt("duration") >= 1);
    }

    @Test
    public void voiceJsPlaysIsDownloadedAndPlayed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a voice message of 3 s on the chat's file server
        String url = StubServer.device().getBaseUrl() + "/voice/js-3.amr";
        // The downloader's cache path for this URL is where the played file lands, so the provider
        // can be keyed on it before the download happens.
        final File cached = new File(VoiceDownloader.getCachePath(activity, url));
        ShadowMediaPlayer.setMediaInfoProvider(source -> DataSource.toDataSource(activity, SDKFileProvider.getUriForFile(activity, cached.getPath()))
                .equals(source) ? new ShadowMediaPlayer.MediaInfo((int) (cached.length() - 6) * 20, 0) : null);
        // The listener may be called off the test thread, so a copy-on-write list keeps the reads
        // in waitFor consistent.
        final List<Integer> started = new CopyOnWriteArrayList<>();
        VoicePlayHelper.getInstance().addListener(new VoicePlayHelper.VoicePlayListener() {
            @Override
            public void onStart(int duration) {
                started.add(duration);
            }

            @Override
            public void onComplete(ChatMessage target, String path) {
            }

            @Override
            public void onFocusStop(ChatMessage target, String path) {
            }

            @Override
            public void onError(String message) {
            }
        });
        // JS passes only the URL; the module downloads it into the cache path and starts playback.
        VoiceRecordManager.getInstance().playVoice(JavaOnlyMap.of("url", url));

        waitFor("the voice playing", () -> !started.isEmpty());
        // The file served and cached is 156 bytes, so the provider gives (156 - 6) * 20 = 3000 ms,
        // which onStart must report.
        assertEquals(3000, (int) started.get(0));
        assertEquals(156, cached.length());
    }

    /** The first voice record event of a type JS got, or null. */
    private ReadableMap recordEvents(int type) {
        // Scans events in arrival order and returns the first whose type matches; later events of
        // the same type are ignored.
        for (ReadableMap event : context.events("LLCRNAudioRecordManagerListener")) {
            if (event.getInt("type") == type) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void dataManagerRejectsACacheTypeJsNeverRegistered() throws Exception {
        // The path was never given to addCacheConfig, so the module must reject; the array holds
        // the single parameter value.
        Answer answer = new Answer();
        ((RNHttpDataManagerWrapper) modules.get("LLCHttpDataManager")).loadFromCacheOnly("/whmp/never.registered", JavaOnlyArray.of(1.0), answer.promise);
        try {
            answer.get();
            // Reached only if the promise resolved; an IllegalStateException is not caught below,
            // so the test fails.
            throw new IllegalStateException("resolved");
        } catch (AssertionError expected) {
            // Answer turns a rejection into an AssertionError whose message holds the reject code,
            // here 1001.
            assertEquals("rejected: 1001", expected.getMessage());
        }
    }
}
