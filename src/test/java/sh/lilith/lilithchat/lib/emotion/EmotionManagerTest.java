/*
 * Loads emotion packs from the app assets through the EmotionManager singleton after an activity
 * is attached, then checks pack order, contents, tag lookup and the replacement of tags with
 * images in text. loadPacks finishes asynchronously, so the test polls until two packs appear,
 * then loads the emoji pack a second time by hand.
 */
package sh.lilith.lilithchat.lib.emotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.jni.LilithChatInternal;

/** Emotion packs from assets: the emoji pack's tags become images; loading again adds no copies. */
@RunWith(RobolectricTestRunner.class)
public class EmotionManagerTest {
    @Test
    public void emojiPackLoadsOnceAndReplacesTags() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LilithChatInternal.getInstance().setActivity(activity);
        EmotionManager manager = EmotionManager.getInstance();

        manager.loadPacks();
        // Polls at most 600 times with 50 ms sleeps, about 30 seconds in all, and stops as soon as
        // two packs are listed.
        for (int i = 0; i < 600 && manager.getPackList().size() < 2; i++) {
            Thread.sleep(50);
        }
        // Packs are loaded again once the env config arrives; the list keeps one entry per pack.
        manager.loadPack(EmotionPack.Source.ASSETS, "llh_chat_emotion/0/config.ini", EmotionPack.PackType.EMOJI);

        assertEquals(2, manager.getPackList().size());
        EmotionPack pack = manager.getPackList().get(0);
        assertEquals(1, manager.getPackList().get(1).packId);
        assertEquals(0, pack.packId);
        assertEquals(2, pack.getItemCount());
        assertTrue(pack.hasDeleteButton);
        assertNotNull(manager.getItemByTag(0, "[smile]"));
        assertNull(manager.getItemByTag(0, "[nope]"));

        CharSequence text = manager.replaceTags("hi [smile] and [cry] and [nope]");
        ImageSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        int a = ((Spanned) text).getSpanStart(spans[0]);
        int b = ((Spanned) text).getSpanStart(spans[1]);
        // getSpans does not promise an order, so the two span starts are summed and compared with
        // the summed tag positions. This only holds if each tag stays in the text under its span.
        // [nope] has no item, so it gets no span.
        assertEquals(text.toString().indexOf("[smile]") + text.toString().indexOf("[cry]"), a + b);
    }
}
