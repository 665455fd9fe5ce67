/*
 * Shows a received built-in emotion: the item is looked up by the numeric id in extContent
 * together with the message text as its tag, and its bitmap fills the image view, otherwise a
 * placeholder icon is shown.
 */
package sh.lilith.lilithchat.im.message;

import android.view.View;
import android.widget.ImageView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.lib.emotion.EmotionItem;
import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class EmotionMessageCell extends ReceivedCommonItem {
    @Override
    protected void bindContent(View convertView, CommonHolder holder_) {
        bindContent(convertView, (EmotionHolder) holder_);
    }

    @Override
    protected CommonHolder createHolder() {
        return newHolder();
    }

    public EmotionMessageCell(ChatContext context, ChatMessage message) {
        super(context, message, MessageType.RECEIVED_EMOTION_MESSAGE);
    }

    protected EmotionHolder newHolder() {
        return new EmotionHolder();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_common_inner_emotion;
    }

    protected void bindContent(View convertView, EmotionHolder holder_) {
        holder_.image = (ImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_content_image);
    }

    @Override
    public void bindViewHolder(ViewHolder holder_) {
        super.bindViewHolder(holder_);
        EmotionHolder holder = (EmotionHolder) holder_;

        ChatMessage msg = getMessage();
        EmotionItem emotionItem = null;

        if (msg.hasExtContent()) {
            // A message with extContent but no id uses id 1; a message without extContent skips
            // the lookup and shows the placeholder.
            int id = msg.extContent.optInt("id", 1);
            emotionItem = EmotionManager.getInstance().getItemByTag(id, msg.content);
        }

        if (emotionItem != null) {
            // Both branches set the image, so a recycled holder never keeps the previous row's
            // emotion.
            holder.image.setImageBitmap(emotionItem.loadBitmap(getContext(), 240));
        } else {
            holder.image.setImageResource(R.drawable.lilithchat_sdk_icon_imageviewer_light);
        }
    }

    protected static class EmotionHolder extends CommonHolder {
        ImageView image;
    }
}
