/*
 * Binds an incoming image message: it sets the timestamp text and leaves image loading and tap
 * handling to the shared updateImage.
 */
package com.teldevo.support.viewholder.chat;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevo.support.R;

public class ImageReceivedViewHolder extends MessageViewHolder {

    private ImageView image;
    private TextView timestamp;

    public ImageReceivedViewHolder(Activity activity, View itemView) {
        super(activity, itemView);
        image = (ImageView) itemView.findViewById(R.id.dk__chat_row_image_received);
        timestamp = (TextView) itemView.findViewById(R.id.dk__chat_row_received_timestamp);
    }

    @Override
    protected void update() {
        String displayDate = message.getTimestamp();
        // An empty timestamp skips setText, so the view keeps whatever text it already had.
        if (!TextUtils.isEmpty(displayDate)) {
            timestamp.setText(displayDate);
        }
        updateImage(image);
    }
}
