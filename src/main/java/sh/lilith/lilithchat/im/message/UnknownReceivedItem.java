/*
 * Row for received messages of an unrecognised type: it inflates its own layout and looks up a
 * content text view, and binds nothing beyond what ReceivedCommonItem does, since bindViewHolder
 * is not overridden.
 */
package sh.lilith.lilithchat.im.message;

import android.view.View;
import android.widget.TextView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class UnknownReceivedItem extends ReceivedCommonItem {

    public UnknownReceivedItem(ChatContext context, ChatMessage message) {
        super(context, message, MessageType.RECEIVED_UNKNOWN);
    }

    /**
     * Holds the looked-up text view; nothing in this class writes to it, so the text shown is
     * whatever the layout defines.
     */
    protected static class UnknownHolder extends CommonHolder {
        TextView content;
    }

    protected UnknownHolder newHolder() {
        return new UnknownHolder();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_received_inner_unknown;
    }

    @Override
    protected void bindContent(View convertView, CommonHolder holder_) {
        bindContent(convertView, (UnknownHolder) holder_);
    }

    protected void bindContent(View convertView, UnknownHolder holder) {
        holder.content = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_content);
    }

    @Override
    protected CommonHolder createHolder() {
        return newHolder();
    }
}
