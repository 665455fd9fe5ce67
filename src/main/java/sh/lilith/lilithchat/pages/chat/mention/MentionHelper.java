/*
 * Builds mention tokens that start with '@' and end in TAG_POS. As a key listener on the chat
 * input, it removes a whole token with one backspace when the character before the cursor is
 * TAG_POS.
 */
package sh.lilith.lilithchat.pages.chat.mention;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.jni.LilithChatInternal;

public class MentionHelper implements View.OnKeyListener {
    // four-per-em space that closes a mention
    private static final char TAG_POS = '\u2005';

    private EditText inputView;

    public static String mention(String name) {
        return '@' + name + TAG_POS;
    }

    public static String mentionAll() {
        return LilithChatInternal.getContext().getString(R.string.lilithchat_sdk_mention_all_members) + TAG_POS;
    }

    @Override
    public boolean onKey(View view, int keycode, KeyEvent event) {
        if (keycode != KeyEvent.KEYCODE_DEL || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        // the listener is set on the input it edits
        inputView = (EditText) view;
        // Index of the character just before the cursor; with the cursor at the end of a
        // 5-character text, pos is 4.
        int pos = inputView.getSelectionEnd() - 1;
        if (inputView.length() != 0 && pos > 0) {
            if (inputView.getText().charAt(pos) != TAG_POS) {
                return false;
            }

            StringBuilder sb = new StringBuilder(inputView.getText().toString());
            // Searching backwards from pos takes the closest '@': for "hi @ann" plus TAG_POS with
            // the cursor at the end, pos is 7 and start is 3, and delete(3, 8) leaves "hi ".
            int start = sb.lastIndexOf("@", pos);
            if (start == -1) {
                return false;
            }
            sb.delete(start, pos + 1);
            inputView.setText(sb.toString());
            inputView.setSelection(start);
            // Returning true consumes the key, so the default backspace does not also remove a
            // character.
            return true;
        }
        return false;
    }
}
