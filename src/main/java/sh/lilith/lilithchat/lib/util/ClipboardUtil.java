/*
 * Reads the context from LilithChatInternal at each call. If there is no context or no clipboard
 * service, it returns without copying anything.
 */
package sh.lilith.lilithchat.lib.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import sh.lilith.lilithchat.jni.LilithChatInternal;

/** Puts text on the system clipboard. */
public final class ClipboardUtil {
    private ClipboardUtil() {
    }

    public static void copy(CharSequence text) {
        Context context = LilithChatInternal.getContext();
        if (context == null) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // The clip label is null, and only the text is set.
            cm.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }
}
