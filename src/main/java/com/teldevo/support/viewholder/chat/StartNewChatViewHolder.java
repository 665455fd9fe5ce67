/*
 * Chat row with a start-new-chat button that is shown only when the row is bound as the last
 * message; it is hidden otherwise because the holder is reused across positions.
 */
package com.teldevo.support.viewholder.chat;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.teldevo.support.R;

public class StartNewChatViewHolder extends MessageViewHolder {
    private final Button button;

    public StartNewChatViewHolder(Activity activity, View itemView) {
        super(activity, itemView);
        button = (Button) itemView.findViewById(R.id.dk__chat_start_new_chat);
    }

    @Override
    protected void update() {
        button.setVisibility(isLastMessage() ? View.VISIBLE : View.GONE);
    }
}
