/*
 * A voice recording overlay that inflates either a full-screen layout or a float-window layout
 * into a parent. Each show builds a fresh view that starts with a visible loading bar and a hidden
 * volume display at zero. The first setDuration call hides the loading bar, and each setVolume
 * call shows the volume display with the new level. hide detaches the view and forgets it, while
 * the child references stay as they are.
 */
package sh.lilith.lilithchat.pages.chat.voice.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.pages.chat.voice.VoiceVolumeDisplay;

public class VoiceRecordPanel extends VoiceRecordPanelBase {

    private View rootView;
    private VoiceVolumeDisplay volumeDisplay;
    private TextView durationText;
    private ProgressBar loadingBar;
    /**
     * Chooses the layout in inflateView; it is fixed at construction.
     */
    private boolean floatWindow;

    public VoiceRecordPanel(ViewGroup parent) {
        this(parent, false);
    }

    public VoiceRecordPanel(ViewGroup parent, boolean floatWindow) {
        super(parent);
        this.floatWindow = floatWindow;
    }

    /**
     * Also replaces volumeDisplay, durationText and loadingBar with the views of the new layout,
     * so the setters act on the most recently inflated one.
     */
    public View inflateView(Context context) {
        final View ll;

        if (floatWindow) {
            ll = LayoutInflater.from(context).inflate(R.layout.lilithchat_sdk_view_voice_record_for_float_window, null);
        } else {
            ll = LayoutInflater.from(context).inflate(R.layout.lilithchat_sdk_view_voice_record, null);
        }

        // The layout was inflated without a parent, so it has no layout params of its own; these
        // make it fill the parent.
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        volumeDisplay = (VoiceVolumeDisplay) ll.findViewById(R.id.lilithchat_sdk_view_voice_volume);
        volumeDisplay.setVolume(0, false);

        durationText = (TextView) ll.findViewById(R.id.lilithchat_sdk_tv_duration);
        loadingBar = (ProgressBar) ll.findViewById(R.id.lilithchat_sdk_pb_loading);

        return ll;
    }

    @Override
    public void show(ViewGroup parent) {
        if (parent != null) {
            // Removing the previous view first keeps only one panel in the parent when show is
            // called twice in a row.
            if (rootView != null) {
                parent.removeView(rootView);
                rootView = null;
            }

            rootView = inflateView(parent.getContext());
            parent.addView(rootView);

            // The volume display stays hidden until setVolume reports a level.
            volumeDisplay.setVolume(0, false);
            volumeDisplay.setVisibility(View.INVISIBLE);

            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide(ViewGroup parent) {
        // A null parent, or a panel that is already hidden, is ignored.
        if (parent != null && rootView != null) {
            parent.removeView(rootView);
            rootView = null;
        }
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
    }

    @Override
    public void setDuration(String duration) {
        // The first duration update ends the loading state; later updates only change the text.
        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
            loadingBar.setVisibility(View.GONE);
        }

        if (durationText != null) {
            durationText.setText(duration);
        }
    }

    @Override
    public void setVolume(int volume) {
        if (volumeDisplay != null) {
            volumeDisplay.setVolume(volume, true);
            volumeDisplay.setVisibility(View.VISIBLE);
        }
    }
}
