/*
 * Keeps one text per state in an array indexed by the STATE_ constants. The TextView shows the
 * text of the current state. A text set for another state is stored and only appears once setState
 * switches to that state.
 */
package sh.lilith.lilithchat.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The footer of a list that loads more: shows the text of its state (pull, click, release, loading). */
public class PullToLoadMoreFooterView extends TextView {
    public static final int STATE_PULL = 0;
    public static final int STATE_RELEASE = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_CLICK = 3;

    /**
     * Indexed directly by the state constants 0 to 3, so a state outside that range throws from
     * setState.
     */
    private final String[] texts = new String[4];
    private int state;

    public PullToLoadMoreFooterView(Context context) {
        super(context);
    }

    public PullToLoadMoreFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows whatever text is stored for the state, including none if its setter was never called.
     */
    public void setState(int state) {
        this.state = state;
        setText(texts[state]);
    }

    /**
     * Updates the shown text only when forState is the current state.
     */
    private void setStateText(int forState, String text) {
        texts[forState] = text;
        if (state == forState) {
            setText(text);
        }
    }

    public void setPullText(String text) {
        setStateText(STATE_PULL, text);
    }

    public void setReleaseText(String text) {
        setStateText(STATE_RELEASE, text);
    }

    public void setLoadingText(String text) {
        setStateText(STATE_LOADING, text);
    }

    public void setClickText(String text) {
        setStateText(STATE_CLICK, text);
    }
}
