/*
 * Shows a received message as a two-sided card: left and right images, names and subtitles read
 * from the message's extContent JSON. It follows ReceivedCommonItem's sequence: createHolder, then
 * bindContent once per inflated view, then bindViewHolder on every bind. Taps on the card or its
 * play button pass the ext_content string to NativeNotifier, using the message that bindViewHolder
 * stored in the tapped view's tag.
 */
package sh.lilith.lilithchat.im.message;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.sdk.NativeNotifier;

public class BattleVideoItem extends ReceivedCommonItem<BattleVideoItem.BattleVideoHolder> {
    /**
     * One listener shared by every instance; it holds no item reference, so it takes the message
     * from the clicked view's tag and does nothing when that tag is null.
     */
    private static View.OnClickListener OPEN_EXT_LISTENER = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ChatMessage message = (ChatMessage) view.getTag();
            if (message != null && message.extContent != null) {
                // A missing key sends an empty string rather than null.
                String extContent = message.extContent.optString("ext_content", "");
                NativeNotifier.sendExtContent(extContent);
            }
        }
    };

    @Override
    protected BattleVideoHolder createHolder() {
        // Delegates to the protected newHolder, so a subclass can override newHolder to supply its
        // own holder.
        return newHolder();
    }

    public BattleVideoItem(ChatContext chatContext, ChatMessage message) {
        super(chatContext, message, MessageType.RECEIVED_BATTLE_VIDEO);
    }

    protected BattleVideoHolder newHolder() {
        return new BattleVideoHolder();
    }

    @Override
    protected int getContentLayoutId() {
        // This layout is inflated into the ViewStub of the common received outer layout.
        return R.layout.lilithchat_sdk_conversation_msg_received_inner_battle_video;
    }

    @Override
    protected void bindContent(View rootView, BattleVideoHolder holder) {
        holder.container = rootView.findViewById(R.id.lilithchat_sdk_layout_message_container);
        holder.title = (TextView) rootView.findViewById(R.id.lilithchat_sdk_tv_message_title);
        holder.leftImage = (ImageView) rootView.findViewById(R.id.lilithchat_sdk_iv_message_left_image);
        holder.rightImage = (ImageView) rootView.findViewById(R.id.lilithchat_sdk_iv_message_right_image);
        holder.leftSubtitle = (TextView) rootView.findViewById(R.id.lilithchat_sdk_tv_message_left_title);
        holder.rightSubtitle = (TextView) rootView.findViewById(R.id.lilithchat_sdk_tv_message_right_title);
        holder.leftName = (TextView) rootView.findViewById(R.id.lilithchat_sdk_tv_message_left_text);
        holder.rightName = (TextView) rootView.findViewById(R.id.lilithchat_sdk_tv_message_right_text);
        holder.playButton = (Button) rootView.findViewById(R.id.lilithchat_sdk_battle_play_btn);

        holder.container.setOnClickListener(OPEN_EXT_LISTENER);
        holder.playButton.setOnClickListener(OPEN_EXT_LISTENER);
    }

    @Override
    public void bindViewHolder(ViewHolder viewHolder) {
        // The superclass first binds the sender name, role labels, badge, frame and avatar.
        super.bindViewHolder(viewHolder);
        BattleVideoHolder holder = (BattleVideoHolder) viewHolder;
        ChatMessage message = getMessage();

        // When the message is invalid or has no extContent nothing below runs, so the content
        // views and their tags keep whatever they held before.
        if (message.isValid() && message.extContent != null) {
            holder.leftSubtitle.setText(message.extContent.optString("left_subtitle"));
            holder.rightSubtitle.setText(message.extContent.optString("right_subtitle"));
            holder.leftName.setText(message.extContent.optString("left_name"));
            holder.rightName.setText(message.extContent.optString("right_name"));

            String urlLeft = message.extContent.optString("left_img_url");
            // An empty or missing URL skips the load, leaving the image view as it was.
            if (!TextUtils.isEmpty(urlLeft)) {
                BitmapHelper.display(holder.leftImage, urlLeft);
            }
            String urlRight = message.extContent.optString("right_img_url");
            if (!TextUtils.isEmpty(urlRight)) {
                BitmapHelper.display(holder.rightImage, urlRight);
            }

            // These tags are what OPEN_EXT_LISTENER reads on click.
            holder.container.setTag(message);
            holder.playButton.setTag(message);
        }
    }

    protected class BattleVideoHolder extends CommonHolder {
        View container;
        TextView title;
        ImageView leftImage;
        ImageView rightImage;
        TextView leftSubtitle;
        TextView rightSubtitle;
        TextView leftName;
        TextView rightName;
        Button playButton;
    }
}
