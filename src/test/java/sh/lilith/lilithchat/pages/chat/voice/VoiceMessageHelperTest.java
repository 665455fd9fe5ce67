/*
 * Checks how VoiceMessageHelper.updateWidth sizes a voice bubble from its clip length. The
 * shortest clips share one width, the width grows with the seconds, and 90 seconds gets the same
 * width as 60.
 */
package sh.lilith.lilithchat.pages.chat.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceMessageHelperTest {
    /**
     * Uses a fresh view with zero layout params on each call, so nothing carries over between
     * calls. Returns the width that updateWidth wrote into the params.
     */
    private static int widthFor(int seconds) {
        View bubble = new View(RuntimeEnvironment.getApplication());
        bubble.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        VoiceMessageHelper.updateWidth(bubble, seconds, false);
        return bubble.getLayoutParams().width;
    }

    @Test
    public void bubbleWidthGrowsWithTheClipUpToTheMaxDuration() {
        // One and two seconds give the same width, so short clips share a floor.
        assertEquals(widthFor(1), widthFor(2));
        assertTrue(widthFor(30) > widthFor(3));
        assertTrue(widthFor(60) > widthFor(30));
        // clips longer than the max duration get the max width
        assertEquals(widthFor(60), widthFor(90));
    }
}
