package sh.lilith.lilithchat.im.message;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.lib.util.SpannableUtil;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class NotificationItem extends MessageItem {
    /**
     * Held privately without overriding getMessage, so this item reports a null message: compareTo
     * falls back to timestamps, and addMessage inserts it even beside an equal item.
     */
    private ChatMessage message;
    public NotificationItem(ChatContext chatContext, ChatMessage message) {
        super(chatContext, MessageType.NOTIFICATION_MESSAGE);
        this.message = message;
    }

    @Override
    public View createView() {
        // Inflated with no parent, so the list attaches the view itself.
        View view = getInflater().inflate(R.layout.lilithchat_sdk_conversation_msg_notification, null);

        NotificationHolder holder = new NotificationHolder();
        holder.contentView = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_message_content);
        // 使Span标记的可点击
        holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());

        view.setTag(holder);

        return view;
    }

    @Override
    public void bindViewHolder(ViewHolder viewHolder) {
        NotificationHolder holder = (NotificationHolder) viewHolder;

        // A null content goes to the plain branch, and parsing only runs when the marker is
        // present.
        if (message.content != null && message.content.contains("wh://")) {
            Spannable spannable = SpannableUtil.parseLinks(message.content, getChatContext().getActivity());
            holder.contentView.setText(spannable);
        } else {
            holder.contentView.setText(message.content);
        }
    }

    @Override
    public long getTimestamp() {
        return message.timestamp;
    }

    public class NotificationHolder implements ViewHolder {
        public TextView contentView;
    }
}
