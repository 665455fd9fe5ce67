/*
 * Callbacks that ContinuousButton fires for a release, a long press and a cancelled press.
 */
package sh.lilith.lilithchat.pages.chat.voice.ui;

import android.view.View;

public interface ContinuousTouchListener {
    void onClick(View view);
    void onLongPress(View view);
    void onCancel(View view);
}
