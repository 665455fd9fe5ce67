package sh.lilith.lilithchat.im;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import sh.lilith.lilithchat.lib.ui.ClickSpan;

/**
 * What the message rows of one chat screen share: its activity, the click handlers of avatars,
 * images, resend and translate buttons and mentions (rows tag their views with their position),
 * and the translation state of each message by message id.
 */
public class ChatContext {
    private final Activity activity;
    private final View.OnClickListener avatarClickListener;
    private final View.OnLongClickListener avatarLongClickListener;
    private final View.OnClickListener imageClickListener;
    private final View.OnLongClickListener imageLongClickListener;
    private final View.OnClickListener resendListener;
    private final View.OnClickListener translateClickListener;
    private final ClickSpan.OnClickListener atSignClickListener;
    private final Map<Long, JSONObject> translations = new HashMap<Long, JSONObject>();

    public ChatContext(Activity activity, View.OnClickListener avatarClickListener,
                       View.OnLongClickListener avatarLongClickListener, View.OnClickListener imageClickListener,
                       View.OnLongClickListener imageLongClickListener, View.OnClickListener resendListener,
                       View.OnClickListener translateClickListener, ClickSpan.OnClickListener atSignClickListener) {
        this.activity = activity;
        this.avatarClickListener = avatarClickListener;
        this.avatarLongClickListener = avatarLongClickListener;
        this.imageClickListener = imageClickListener;
        this.imageLongClickListener = imageLongClickListener;
        this.resendListener = resendListener;
        this.translateClickListener = translateClickListener;
        this.atSignClickListener = atSignClickListener;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public View.OnClickListener getAvatarClickListener() {
        return avatarClickListener;
    }

    public View.OnLongClickListener getAvatarLongClickListener() {
        return avatarLongClickListener;
    }

    public View.OnClickListener getImageClickListener() {
        return imageClickListener;
    }

    public View.OnLongClickListener getImageLongClickListener() {
        return imageLongClickListener;
    }

    public View.OnClickListener getResendListener() {
        return resendListener;
    }

    public View.OnClickListener getTranslateClickListener() {
        return translateClickListener;
    }

    public ClickSpan.OnClickListener getAtSignClickListener() {
        return atSignClickListener;
    }

    /**
     * The translation state of a message ({translate_button_clicked, translation: {showing, text,
     * translation_state}}), created empty on first use so rows can record into it.
     */
    public synchronized JSONObject getTranslation(long messageId) {
        JSONObject t = translations.get(messageId);
        if (t == null) {
            t = new JSONObject();
            translations.put(messageId, t);
        }
        return t;
    }
}
