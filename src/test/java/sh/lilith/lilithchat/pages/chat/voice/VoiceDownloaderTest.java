/*
 * Checks that DownloadTask turns byte counts into whole percentages before handing them to its
 * ProgressListener. The test idles the main looper before reading the values, so updates delivered
 * there are counted.
 */
package sh.lilith.lilithchat.pages.chat.voice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceDownloaderTest {
    /**
     * Records only progress values in arrival order; completion and errors play no part in this
     * check.
     */
    static class Progress implements VoiceDownloader.ProgressListener {
        final List<Integer> values = new ArrayList<>();

        @Override
        public void onProgressUpdate(int progress) {
            values.add(progress);
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onError() {
        }
    }

    @Test
    public void downloadProgressIsReportedInPercent() {
        Progress listener = new Progress();
        VoiceDownloader.DownloadTask task = new VoiceDownloader.DownloadTask(listener);

        // 500 of 1000 bytes gives 50, and 1000 of 1000 gives 100.
        task.onProgressUpdate(500, 1000);
        task.onProgressUpdate(1000, 1000);
        // a server that sends no length gives a total of 0
        task.onProgressUpdate(300, 0);
        // Runs whatever the task queued on the main looper, so every update has reached the
        // listener before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, listener.values.size());
        assertEquals(50, (int) listener.values.get(0));
        assertEquals(100, (int) listener.values.get(1));
        // A total of 0 yields 0 rather than an integer division error.
        assertEquals(0, (int) listener.values.get(2));
    }
}
