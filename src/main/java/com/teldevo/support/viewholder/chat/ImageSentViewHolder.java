/*
 * Binds an outgoing image message. It shows a sending indicator while the message is in flight, a
 * failure icon whose tag carries the message id, the timestamp, and the image through updateImage.
 * Taps on the failure icon go to the hosting activity, which must implement View.OnClickListener.
 */
package com.teldevo.support.viewholder.chat;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevo.support.R;

public class ImageSentViewHolder extends MessageViewHolder {

    private ImageView image;
    private TextView timestamp;
    private ImageView messageSendFailed;
    private ImageView messageSending;

    public ImageSentViewHolder(Activity activity, View itemView) {
        super(activity, itemView);
        image = (ImageView) itemView.findViewById(R.id.dk__chat_row_image_sent);
        timestamp = (TextView) itemView.findViewById(R.id.dk__chat_row_send_timestamp);
        messageSendFailed = (ImageView) itemView.findViewById(R.id.dk__icon_send_failed);
        // The cast throws ClassCastException if the activity is not a click listener; the listener
        // can find the message id in the tag set in update.
        messageSendFailed.setOnClickListener((View.OnClickListener) activity);
        messageSending = (ImageView) itemView.findViewById(R.id.dk__icon_sending);
    }

    @Override
    protected void update() {
        boolean isSending = message.isSending();
        if (isSending) {
            messageSending.setVisibility(View.VISIBLE);
            // Starts the animation only when the view implements Animatable and is not already
            // running, so rebinding does not restart it.
            if (messageSending instanceof Animatable && !((Animatable) messageSending).isRunning())
                ((Animatable) messageSending).start();
        } else {
            // Stops a running animation before hiding the view, so a reused row does not keep
            // animating.
            if (messageSending instanceof Animatable && ((Animatable) messageSending).isRunning())
                ((Animatable) messageSending).stop();
            messageSending.setVisibility(View.GONE);
        }
        String displayDate = message.getTimestamp();
        if(!TextUtils.isEmpty(displayDate)) {
            timestamp.setText(displayDate);
        }
        // The tag is set on every bind, so the shared click handler sees the current message id
        // and not one from an earlier bind.
        messageSendFailed.setTag(message.getId());
        messageSendFailed.setVisibility(message.isSendingFailed() ? View.VISIBLE : View.GONE);
        updateImage(image);
    }
}
