/*
 * Chat row holder that shows nothing: each bind hides the whole row view, whatever the message
 * holds.
 */
package com.teldevo.support.viewholder.chat;

import android.app.Activity;
import android.view.View;

public class AskConfirmationViewHolder extends MessageViewHolder {

    public AskConfirmationViewHolder(Activity activity, View itemView) {
        super(activity, itemView);
    }

    @Override
    protected void update() {
        itemView.setVisibility(View.GONE);
    }
}
