/*
 * Renders a sent voice message. The holder wires both the play button and its surrounding layout
 * to this item's click handler. Each bind sets the bubble background from the current user's
 * config or a default selector. It then hands the extContent duration to VoiceMessageHelper for
 * the button state, time label and width. Clicks start playback through the shared
 * VoicePlayControl.
 */
package sh.lilith.lilithchat.im.message;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.lib.ui.PlayButton;
import sh.lilith.lilithchat.pages.chat.voice.VoiceMessageHelper;
import sh.lilith.lilithchat.pages.chat.voice.VoicePlayControl;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.session.SessionManager;

public class SentVoiceHolder extends SentOuterCommonItem implements View.OnClickListener {

    protected static class VoiceViewHolder extends OuterCommonHolder {
        PlayButton playButton;
        TextView time;
        LinearLayout controlLayout;
    }

    @Override
    protected void findViews(View root, OuterCommonHolder holder) {
        bindHolder(root, (VoiceViewHolder)holder);
    }

    @Override
    protected OuterCommonHolder createHolder() {
        return newViewHolder();
    }

    public SentVoiceHolder(ChatContext context, ChatMessage message) {
        super(context, message, MessageType.SENT_VOICE_MESSAGE);
    }

    protected VoiceViewHolder newViewHolder() {
        return new VoiceViewHolder();
    }

    @Override
    protected int getInnerLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_sent_inner_voice;
    }

    protected void bindHolder(View root, VoiceViewHolder holder) {
        holder.playButton = (PlayButton) root.findViewById(R.id.pb_control);
        holder.time = (TextView) root.findViewById(R.id.lilithchat_sdk_tv_time);
        holder.controlLayout =  (LinearLayout)root.findViewById(R.id.lilithchat_sdk_layout_control);
        // Storing the play button as the layout's tag lets onClick recover the same button when
        // the surrounding layout, rather than the button itself, is tapped.
        holder.controlLayout.setTag(holder.playButton);
        holder.playButton.setOnClickListener(this);
        holder.controlLayout.setOnClickListener(this);
    }

    @Override
    public void bindViewHolder(final ViewHolder holder) {
        super.bindViewHolder(holder);

        VoiceViewHolder voiceViewHolder = (VoiceViewHolder)holder;
        ChatMessage message = getMessage();

        compareTo(voiceViewHolder);

        // optInt yields 0 when duration is absent, so a message without it is bound with a
        // duration of 0.
        int duration = message.extContent.optInt("duration");
        VoiceMessageHelper.bindVoice(voiceViewHolder.playButton, message, duration);
        VoiceMessageHelper.showDuration(voiceViewHolder.time, duration);
        VoiceMessageHelper.updateWidth(voiceViewHolder.time, duration, false);
    }

    /**
     * The custom nine-patch is used only when the config chain down to both URLs is complete;
     * otherwise the stock selector is set.
     */
    private void compareTo(VoiceViewHolder voiceViewHolder) {
        UserInfo2 userInfo2 = SessionManager.getInstance().getCurrentUser();
        if (null != userInfo2 && null != userInfo2.bubbleConfig && null != userInfo2.bubbleConfig.rightNormal && null != userInfo2.bubbleConfig.rightNormal.url &&
                null != userInfo2.bubbleConfig.rightPressed && null != userInfo2.bubbleConfig.rightPressed.url) {

            loadNinePatchBackground(voiceViewHolder.controlLayout, userInfo2.bubbleConfig.rightNormal.url, userInfo2.bubbleConfig.rightPressed.url);
        } else {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.lilithchat_sdk_chat_page_my_message_bg_selector);
            voiceViewHolder.controlLayout.setBackgroundDrawable(drawable);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.lilithchat_sdk_layout_control) {
            playVoice((PlayButton) v.getTag());
        } else if (id == R.id.pb_control) {
            playVoice((PlayButton) v);
        }
    }

    private void playVoice(PlayButton playButton) {
        // Duration is read again from the message at click time, not from the bound view, and
        // falls back to 0 when absent.
        int duration = getMessage().extContent.optInt("duration");
        VoicePlayControl.getInstance().play(playButton, false, duration, null);
    }
}
