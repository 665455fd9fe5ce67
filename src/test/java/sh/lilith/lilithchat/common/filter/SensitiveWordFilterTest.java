/*
 * Checks the shared sensitive-word filter after the activity is set on the shared chat instance.
 * Each listed word found in the text becomes three asterisks whatever its length, and unmatched
 * text is returned unchanged.
 */
package sh.lilith.lilithchat.common.filter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.jni.LilithChatInternal;

@RunWith(RobolectricTestRunner.class)
public class SensitiveWordFilterTest {
    @Test
    public void wordsFromTheRawListAreMasked() {
        LilithChatInternal.getInstance().setActivity(Robolectric.buildActivity(Activity.class).get());
        SensitiveWordFilter filter = SensitiveWordFilter.getInstance();
        // A five-letter word and a six-letter word both become the same three asterisks.
        assertEquals("you *** and ***!", filter.filter("you idiot and stupid!"));
        assertEquals("clean text", filter.filter("clean text"));
        // the longest listed word wins
        assertEquals("a ***", filter.filter("a scammer"));
        // a listed word followed by the start of a longer one, at the end of the text
        assertEquals("a ***me", filter.filter("a scamme"));
        // a one-character word that starts a longer listed one
        assertEquals("***\u74dc", filter.filter("\u50bb\u74dc"));
    }
}
