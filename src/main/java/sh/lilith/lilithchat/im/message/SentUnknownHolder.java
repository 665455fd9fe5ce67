/*
 * Renders a sent message of the unknown type. It inflates the unknown inner layout and locates its
 * single content view, adding no binding of its own beyond what SentOuterCommonItem does.
 */
package sh.lilith.lilithchat.im.message;

import android.view.View;
import android.widget.TextView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class SentUnknownHolder extends SentOuterCommonItem {

    /**
     * The cast in findViews relies on createHolder returning this holder type.
     */
    protected static class UnknownViewHolder extends OuterCommonHolder {
        TextView content;
    }

    @Override
    protected void findViews(View root, OuterCommonHolder holder) {
        bindHolder(root, (UnknownViewHolder)holder);
    }

    @Override
    protected OuterCommonHolder createHolder() {
        return newViewHolder();
    }

    public SentUnknownHolder(ChatContext context, ChatMessage message) {
        super(context, message, MessageType.SENT_UNKNOWN);
    }

    protected UnknownViewHolder newViewHolder() {
        return new UnknownViewHolder();
    }

    @Override
    protected int getInnerLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_sent_inner_unknown;
    }

    protected void bindHolder(View root, UnknownViewHolder holder) {
        holder.content = (TextView) root.findViewById(R.id.lilithchat_sdk_tv_content);
    }
}
