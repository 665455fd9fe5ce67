package sh.lilith.lilithchat.pages.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.message.SentVoiceHolder;
import sh.lilith.lilithchat.lib.ui.PlayButton;
import sh.lilith.lilithchat.pages.PagesTestEnv;
import sh.lilith.lilithchat.pages.chat.voice.VoiceDownloader;
import sh.lilith.lilithchat.pages.chat.voice.VoicePlayHelper;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatVoiceTest {
    /** 20 ms frames of 8 kHz 16-bit PCM the microphone gives: 2 s of a tone. */
    static final int FRAMES = 100;

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }

    /** The file behind the player's content Uri. */
    private static File fileOf(DataSource source) {
        try {
            Field uri = DataSource.class.getDeclaredField("dataSource");
            uri.setAccessible(true);
            return new File(Uri.parse((String) uri.get(source)).getPath());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void holdingToTalkSendsTheRecording() throws Exception {
        ChatPage page = ChatPageTest.openChat(PagesTestEnv.start(), 2, 7);
        // the device: storage, the permissions, the microphone and the media player
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final AtomicInteger given = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                if (given.get() >= FRAMES * 320) {
                    return 0;
                }
                for (int i = 0; i < sizeInBytes; i += 2) {
                    audioData[offsetInBytes + i + 1] = (byte) (i % 64 < 32 ? 0x10 : 0xf0);
                }
                given.addAndGet(sizeInBytes);
                return sizeInBytes;
            }
        });
        // an AMR file's length (the chat reads it back from the player): 20 ms per frame after the 6 byte header
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                (int) (fileOf(source).length() - 6) * 20, 0));

        page.getView().findViewById(R.id.lilithchat_sdk_iv_voice_switch).performClick();
        View hold = page.getView().findViewById(R.id.lilithchat_sdk_btn_hold_to_talk);
        assertEquals(View.VISIBLE, hold.getVisibility());
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        PagesTestEnv.waitFor("the microphone", () -> given.get() >= FRAMES * 320);
        PagesTestEnv.shot(page.getContext(), "chat_voice_recording");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));

        PagesTestEnv.waitFor("the voice message", () -> page.items.size() > 0
                && page.items.get(page.items.size() - 1) instanceof SentVoiceHolder);
        ChatMessage voice = page.items.get(page.items.size() - 1).getMessage();
        assertEquals(2, voice.getContentType());
        assertEquals(2, voice.extContent.getInt("duration"));
        // the AMR header and one frame per 20 ms the microphone gave
        assertEquals(6 + FRAMES, new File(voice.content).length());

        PagesTestEnv.shot(page.getContext(), "chat_voice");
    }

    /** Two voices pushed to a player's chat: tapping the first plays it, then the next unplayed one plays by itself. */
    @Test
    public void tappingAVoiceRowPlaysItThenTheNextUnplayedOne() throws Exception {
        PageActivity game = PagesTestEnv.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                (int) (fileOf(source).length() - 6) * 20, 0));
        // the stand-in serves /voice/<name>-<seconds>.amr: its length follows the seconds
        String base = PagesTestEnv.getBaseUrl() + "/voice/";
        ChatMessageBroker.getInstance().handleMessageArray(new JSONArray()
                .put(ChatRowsTest.pushed(1, 2, base + "first-2.amr", new JSONObject().put("duration", 2)))
                .put(ChatRowsTest.pushed(2, 2, base + "second-1.amr", new JSONObject().put("duration", 1))));
        PagesTestEnv.waitFor("the conversation", () -> {
            ConversationMessage c = ConversationMessageDao.getConversationMessage(2, 7);
            return c != null && c.lastMsgId == 2;
        });
        final ChatPage page = ChatPageTest.openChat(game, 2, 7);
        PagesTestEnv.waitFor("the rows", () -> page.listView.getChildCount() >= 3);
        final ChatMessage first = page.items.get(1).getMessage();
        final ChatMessage second = page.items.get(2).getMessage();
        final String firstFile = VoiceDownloader.getCachePath(game, first.content);
        final String secondFile = VoiceDownloader.getCachePath(game, second.content);
        PagesTestEnv.waitFor("the downloads", () -> new File(firstFile).length() == 106 && new File(secondFile).length() == 56);

        PlayButton button = (PlayButton) page.listView.getChildAt(1).findViewById(R.id.pb_control);
        final List<String> played = new ArrayList<>();
        VoicePlayHelper.getInstance().addListener(new VoicePlayHelper.VoicePlayListener() {
            public void onStart(int duration) {
            }

            public void onComplete(ChatMessage message, String path) {
                played.add(path);
            }

            public void onFocusStop(ChatMessage message, String path) {
            }

            public void onError(String message) {
            }
        });
        button.performClick();
        assertTrue(button.isPlaying());
        assertTrue(VoicePlayHelper.getInstance().isPlayingPath(firstFile));
        // read
        assertEquals(1280, first.getStatus());
        PagesTestEnv.shot(page.getContext(), "chat_voice_playing");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        PagesTestEnv.waitFor("the next voice", () -> second.getStatus() == 1280);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList(firstFile, secondFile), played);
        assertFalse(button.isPlaying());
        assertEquals(View.GONE, page.listView.getChildAt(2).findViewById(R.id.lilithchat_sdk_iv_unread).getVisibility());
        assertTrue(StubServer.device().requests().toString().contains("/voice/second-1.amr"));
    }
}
