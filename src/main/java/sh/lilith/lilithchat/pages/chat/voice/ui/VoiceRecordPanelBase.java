/*
 * Subclasses draw the panel into a parent. The base keeps that parent and a showing flag that only
 * the no-argument show and hide update, after the subclass call returns.
 */
package sh.lilith.lilithchat.pages.chat.voice.ui;

import android.view.ViewGroup;

/**
 * The overlay shown while a voice message is recorded, put into the parent it was made for.
 */
public abstract class VoiceRecordPanelBase {
    private final ViewGroup parent;
    private boolean showing;

    public VoiceRecordPanelBase(ViewGroup parent) {
        this.parent = parent;
    }

    public void show() {
        show(parent);
        // Set after the subclass show, so an exception there leaves the flag false.
        showing = true;
    }

    public void hide() {
        hide(parent);
        showing = false;
    }

    public boolean isShowing() {
        return showing;
    }

    public abstract void show(ViewGroup parent);

    public abstract void hide(ViewGroup parent);

    public abstract void setSubtitle(CharSequence subtitle);

    public abstract void setDuration(String duration);

    public abstract void setVolume(int volume);
}
