/*
 * Shows a sent built-in emotion. The message content is the emotion's tag and extContent's "id" is
 * its package; EmotionManager looks the item up and it is drawn as a bitmap. An invalid message,
 * or a lookup that finds nothing, shows the placeholder drawable instead.
 */
package sh.lilith.lilithchat.im.message;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.lib.emotion.EmotionItem;
import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class SentEmotionItem extends SentOuterCommonItem {
    public SentEmotionItem(ChatContext context, ChatMessage message) {
        super(context, message, MessageType.SENT_EMOTION_MESSAGE);
    }

    protected EmotionHolder newHolder() {
        return new EmotionHolder();
    }

    @Override
    protected int getInnerLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_common_inner_emotion;
    }

    @Override
    protected void findViews(View parent, OuterCommonHolder holder) {
        bindHolder(parent, (EmotionHolder) holder);
    }

    @Override
    protected OuterCommonHolder createHolder() {
        return newHolder();
    }

    protected void bindHolder(View parent, EmotionHolder holder) {
        holder.contentImage = (ImageView) parent.findViewById(R.id.lilithchat_sdk_iv_content_image);
    }

    @Override
    public void bindViewHolder(ViewHolder viewHolder) {
        super.bindViewHolder(viewHolder);
        EmotionHolder emotionHolder = (EmotionHolder) viewHolder;
        ChatMessage msg = getMessage();
        EmotionItem item = null;
        if (msg.isValid()) {
            // "id" defaults to 1, so a message without a package id is looked up in package 1.
            int packageId = msg.extContent.optInt("id", 1);
            item = EmotionManager.getInstance().getItemByTag(packageId, msg.content);
        }
        if (item != null) {
            // The emotion is decoded with a size argument of 240 (80 × 3), the same value
            // SentExtEmotionItem uses for its static emotions.
            int size = 80 * 3;
            Bitmap bitmap = item.loadBitmap(getContext(), size);
            emotionHolder.contentImage.setImageBitmap(bitmap);
        } else {
            emotionHolder.contentImage.setImageResource(R.drawable.lilithchat_sdk_icon_imageviewer_light);
        }
    }

    protected static class EmotionHolder extends OuterCommonHolder {
        ImageView contentImage;
    }
}
