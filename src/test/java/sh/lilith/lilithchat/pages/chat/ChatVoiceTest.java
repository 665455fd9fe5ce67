/*
 * Records a voice message with the hold-to-talk button. The test fakes storage, permissions, the
 * microphone and the media player, presses and releases the button, and then checks the sent voice
 * row and its file. fileOf is also used by ChatRowsTest to find the file behind a player's data
 * source.
 */
package sh.lilith.lilithchat.pages.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.message.SentVoiceHolder;
import sh.lilith.lilithchat.pages.PagesTestEnv;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppStart.ThreadSleep.class)
public class ChatVoiceTest {
    /** 20 ms frames of 8 kHz 16-bit PCM the microphone gives: 2 s of a tone. */
    static final int FRAMES = 100;

    /**
     * Builds a touch event at (10, 10) with down time and event time both set to now; only the
     * action varies.
     */
    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }

    /** The file behind the player's content Uri. */
    static File fileOf(DataSource source) {
        // DataSource keeps its source in a private field named dataSource, read here by
        // reflection, and the Uri's path gives the file. A missing field surfaces as
        // IllegalStateException.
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
        // Counts the bytes handed to the recorder. A 20 ms frame at 8 kHz is 160 16-bit samples,
        // or 320 bytes, so 100 frames make 32000 bytes.
        final AtomicInteger given = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Past 32000 bytes the microphone returns 0, so the take holds exactly two seconds
                // of audio.
                if (given.get() >= FRAMES * 320) {
                    return 0;
                }
                // Writes only the high byte of each little-endian sample, switching between a
                // positive and a negative value every 32 bytes. That gives a square wave of 32
                // samples per period, or 250 Hz at 8 kHz.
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

        // The voice switch swaps the text input for the hold-to-talk button.
        page.getView().findViewById(R.id.lilithchat_sdk_iv_voice_switch).performClick();
        View hold = page.getView().findViewById(R.id.lilithchat_sdk_btn_hold_to_talk);
        assertEquals(View.VISIBLE, hold.getVisibility());
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // Idling 300 ms runs the work the press posted, so recording starts before the test waits
        // on the microphone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        PagesTestEnv.waitFor("the microphone", () -> given.get() >= FRAMES * 320);
        PagesTestEnv.shot(page.getContext(), "chat_voice_recording");
        // Two seconds of looper time match the length of the audio fed in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the helper times the hold by the wall clock: a take under a second is dropped
        Thread.sleep(1200);
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));

        // Once the recording is sent, the last item is a SentVoiceHolder.
        PagesTestEnv.waitFor("the voice message", () -> page.items.size() > 0
                && page.items.get(page.items.size() - 1) instanceof SentVoiceHolder);
        ChatMessage voice = page.items.get(page.items.size() - 1).getMessage();
        assertEquals(2, voice.getContentType());
        // The 2-second duration follows from the player's 2000 ms for a 106-byte file.
        assertEquals(2, voice.extContent.getInt("duration"));
        // the AMR header and one frame per 20 ms the microphone gave
        assertEquals(6 + FRAMES, new File(voice.content).length());

        PagesTestEnv.shot(page.getContext(), "chat_voice");
    }
}
