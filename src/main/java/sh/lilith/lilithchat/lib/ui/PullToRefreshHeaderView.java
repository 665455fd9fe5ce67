/*
 * Keeps one text per state in an array indexed by the STATE_ constants. The TextView shows the
 * text of the current state. Setters for other states only store their text until setState
 * switches to that state.
 */
package sh.lilith.lilithchat.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The header of a pull-to-refresh list: shows the text of its state (pull, release, refreshing, done). */
public class PullToRefreshHeaderView extends TextView {
    public static final int STATE_PULL = 0;
    public static final int STATE_RELEASE = 1;
    public static final int STATE_REFRESHING = 2;
    public static final int STATE_FINISHED = 3;

    /**
     * Indexed directly by the state constants 0 to 3, so a state outside that range throws from
     * setState.
     */
    private final String[] texts = new String[4];
    private int state;

    public PullToRefreshHeaderView(Context context) {
        super(context);
    }

    public PullToRefreshHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the stored text for the state, including none if that state's setter was never called.
     */
    public void setState(int state) {
        this.state = state;
        setText(texts[state]);
    }

    /**
     * Refreshes the visible text only when forState is the current state.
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

    public void setRefreshText(String text) {
        setStateText(STATE_REFRESHING, text);
    }

    public void setFinishText(String text) {
        setStateText(STATE_FINISHED, text);
    }
}
