/*
 * Renders a sent battle video card with two sides, each showing an image, a subtitle and a name
 * taken from extContent. The card container and the play button share one static click listener.
 * That listener reads the message from the tapped view's tag and passes its ext_content string to
 * NativeNotifier. bindHolder finds the views once for each created view, while bindViewHolder
 * refills them and refreshes the tags on every bind.
 */
package sh.lilith.lilithchat.im.message;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.sdk.NativeNotifier;

public class SentBattleVideoItem extends SentOuterCommonItem {
    public SentBattleVideoItem(ChatContext context, ChatMessage message) {
        super(context, message, MessageType.SENT_BATTLE_VIDEO);
    }

    protected BattleVideoHolder newHolder() {
        return new BattleVideoHolder();
    }

    @Override
    protected int getInnerLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_sent_inner_battle_video;
    }

    @Override
    protected void findViews(View parent, OuterCommonHolder holder) {
        bindHolder(parent, (BattleVideoHolder) holder);
    }

    @Override
    protected OuterCommonHolder createHolder() {
        return newHolder();
    }

    protected void bindHolder(View parent, BattleVideoHolder holder) {
        holder.container = parent.findViewById(R.id.lilithchat_sdk_layout_message_container);
        holder.titleText = (TextView) parent.findViewById(R.id.lilithchat_sdk_tv_message_title);
        holder.leftImage = (ImageView) parent.findViewById(R.id.lilithchat_sdk_iv_message_left_image);
        holder.rightImage = (ImageView) parent.findViewById(R.id.lilithchat_sdk_iv_message_right_image);
        holder.leftTitle = (TextView) parent.findViewById(R.id.lilithchat_sdk_tv_message_left_title);
        holder.rightTitle = (TextView) parent.findViewById(R.id.lilithchat_sdk_tv_message_right_title);
        holder.leftText = (TextView) parent.findViewById(R.id.lilithchat_sdk_tv_message_left_text);
        holder.rightText = (TextView) parent.findViewById(R.id.lilithchat_sdk_tv_message_right_text);
        holder.playButton = (Button) parent.findViewById(R.id.lilithchat_sdk_battle_play_btn);
        // The listener is static and shared by every instance and keeps no item state, so the
        // view's tag is its only link to a message.
        holder.container.setOnClickListener(contentClickListener);
        holder.playButton.setOnClickListener(contentClickListener);
    }

    @Override
    public void bindViewHolder(ViewHolder viewHolder) {
        super.bindViewHolder(viewHolder);
        BattleVideoHolder battleVideoHolder = (BattleVideoHolder) viewHolder;
        ChatMessage msg = getMessage();
        // The text fields, images and click tags are written only for a valid message that has
        // extContent.
        if (msg.isValid() && msg.extContent != null) {
            JSONObject atts = msg.extContent;
            // optString returns "" for a missing key, so a missing subtitle or name shows as empty
            // text.
            battleVideoHolder.leftTitle.setText(atts.optString("left_subtitle"));
            battleVideoHolder.rightTitle.setText(atts.optString("right_subtitle"));
            battleVideoHolder.leftText.setText(atts.optString("left_name"));
            battleVideoHolder.rightText.setText(atts.optString("right_name"));

            String left_img_url = atts.optString("left_img_url");
            // An image is loaded only for a non-empty URL; a missing or empty URL skips the load
            // for that side.
            if (!TextUtils.isEmpty(left_img_url)) {
                BitmapHelper.display(battleVideoHolder.leftImage, left_img_url);
            }
            String right_img_url = atts.optString("right_img_url");
            if (!TextUtils.isEmpty(right_img_url)) {
                BitmapHelper.display(battleVideoHolder.rightImage, right_img_url);
            }
            battleVideoHolder.container.setTag(msg);
            battleVideoHolder.playButton.setTag(msg);
        }
    }

    protected static class BattleVideoHolder extends OuterCommonHolder {
        View container;
        TextView titleText;
        ImageView leftImage;
        ImageView rightImage;
        TextView leftTitle;
        TextView rightTitle;
        TextView leftText;
        TextView rightText;
        Button playButton;
    }


    private static View.OnClickListener contentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatMessage msg = (ChatMessage) v.getTag();
            if (msg != null && msg.extContent != null) {
                JSONObject atts = msg.extContent;
                // With no ext_content key, the default "" is sent.
                NativeNotifier.sendExtContent(atts.optString("ext_content", ""));
            }
        }
    };
}
