/*
 * Checks MentionHelper installed as the input's key listener. It consumes a backspace only when
 * the caret sits right after a mention, and then removes the whole mention. Anywhere else it
 * returns false and leaves the EditText to delete one character.
 */
package sh.lilith.lilithchat.pages.chat.mention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MentionHelperTest {
    private static final KeyEvent DEL_DOWN = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);

    @Test
    public void backspaceAfterAMentionDeletesTheWholeMention() {
        EditText input = new EditText(RuntimeEnvironment.getApplication());
        MentionHelper helper = new MentionHelper();
        input.setOnKeyListener(helper);
        input.setText("hi " + MentionHelper.mention("bob") + "x");

        // caret after "x": an ordinary backspace
        input.setSelection(input.length());
        // A false return means the key is left to the EditText's default handling.
        assertFalse(helper.onKey(input, KeyEvent.KEYCODE_DEL, DEL_DOWN));

        // caret right after the mention's closing space
        input.setSelection(input.length() - 1);
        assertTrue(helper.onKey(input, KeyEvent.KEYCODE_DEL, DEL_DOWN));
        // "hi " plus the mention plus "x" becomes "hi x": the mention and its closing space go
        // together. The caret lands at index 3, where the mention began.
        assertEquals("hi x", input.getText().toString());
        assertEquals(3, input.getSelectionStart());
    }
}
