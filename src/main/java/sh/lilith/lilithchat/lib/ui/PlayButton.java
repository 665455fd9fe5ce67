/*
 * Keeps a playing flag and the view's selected state in step, so a selected-state drawable can
 * show play or stop.
 */
package sh.lilith.lilithchat.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The play button of a voice message: selected while its voice plays. */
public class PlayButton extends ImageView {
    /**
     * Changes only through showPlaying and showStopped, which also set the selected state.
     */
    private boolean playing;

    public PlayButton(Context context) {
        super(context);
    }

    public PlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void showPlaying() {
        playing = true;
        setSelected(true);
    }

    public void showStopped() {
        playing = false;
        setSelected(false);
    }
}
