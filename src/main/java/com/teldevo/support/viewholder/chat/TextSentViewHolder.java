/*
 * Binds an outgoing text message. It shows the failure icon and an animated sending indicator
 * according to the message state, then sets the text and timestamp. Taps on the failure icon go to
 * ChatActivity, and the icon's tag carries the message id for that handler. The arrow is flipped
 * in right-to-left locales when the holder is created.
 */
package com.teldevo.support.viewholder.chat;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevo.support.R;
import com.teldevo.support.activity.ChatActivity;

import java.util.Locale;

public class TextSentViewHolder extends MessageViewHolder {

    private TextView text;
    private TextView timestamp;
    private ImageView messageSendFailed;
    private ImageView messageSending;
    private ImageView arrowView;

    public TextSentViewHolder(Activity activity, View itemView) {
        super(activity, itemView);
        text = (TextView) itemView.findViewById(R.id.dk__chat_row_send_text);
        timestamp = (TextView) itemView.findViewById(R.id.dk__chat_row_send_timestamp);
        messageSendFailed = (ImageView) itemView.findViewById(R.id.dk__icon_send_failed);
        messageSending = (ImageView) itemView.findViewById(R.id.dk__icon_sending);
        // The cast ties this holder to ChatActivity; any other Activity throws ClassCastException
        // here.
        messageSendFailed.setOnClickListener((ChatActivity) activity);
        arrowView = (ImageView) itemView.findViewById(R.id.iv_senttext_arrow);
        if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL)
            arrowView.setRotation(180);
    }

    @Override
    protected void update() {
        messageSendFailed.setVisibility(message.isSendingFailed() ? View.VISIBLE : View.GONE);
        // Starts the indicator animation only if it is not already running, and stops it before
        // hiding, so a reused row does not keep animating or restart on rebind.
        if (message.isSending()) {
            messageSending.setVisibility(View.VISIBLE);
            if (messageSending instanceof Animatable && !((Animatable) messageSending).isRunning())
                ((Animatable) messageSending).start();
        } else {
            if (messageSending instanceof Animatable && ((Animatable) messageSending).isRunning())
                ((Animatable) messageSending).stop();
            messageSending.setVisibility(View.GONE);
        }
        text.setText(message.getText());
        String displayDate = message.getTimestamp();
        // An empty timestamp skips setText, so the view keeps its earlier text.
        if (!TextUtils.isEmpty(displayDate)) {
            timestamp.setText(displayDate);
        }
        // The tag is set on every bind, so it always holds the id of the message currently shown.
        messageSendFailed.setTag(message.getId());
    }
}
