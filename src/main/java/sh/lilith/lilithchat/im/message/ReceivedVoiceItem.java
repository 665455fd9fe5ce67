/*
 * Shows a received voice message as a play button with a duration label and an unread dot, and
 * drives playback through the VoicePlayControl singleton. The item registers itself with that
 * singleton as its progress and play-control listener. bindViewHolder wires the views and keeps
 * the holder in boundHolder, which every click and playback callback reads, so those callbacks
 * need a bind to have happened first. Taps on the bubble and on the button both end in
 * onPlayButtonClick, which starts playback, marks the message read and hides the dot.
 */
package sh.lilith.lilithchat.im.message;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.lib.ui.PlayButton;
import sh.lilith.lilithchat.pages.chat.voice.VoiceDownloader;
import sh.lilith.lilithchat.pages.chat.voice.VoiceMessageHelper;
import sh.lilith.lilithchat.pages.chat.voice.VoicePlayControl;
import sh.lilith.lilithchat.pages.chat.voice.VoiceTag;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.UserBasicInfo;

public class ReceivedVoiceItem extends ReceivedCommonItem implements View.OnClickListener,
        VoiceDownloader.ProgressListener, VoicePlayControl.PlayControlListener {
    protected static class ReceivedVoiceHolder extends CommonHolder {
        PlayButton playButton;
        TextView timeText;
        ImageView unreadIcon;
        LinearLayout controlLayout;
    }

    /**
     * Set false when the user taps and back to true when the download that tap started
     * completes; while true, onComplete (a download completion) does nothing.
     */
    private boolean autoPlay = true;
    /**
     * The holder from the most recent bindViewHolder call; onClick, onPlayButtonClick, onStartPlay
     * and onComplete all dereference it.
     */
    private ReceivedVoiceHolder boundHolder;

    @Override
    protected void bindContent(View view, CommonHolder holder) {
        bindContent(view, (ReceivedVoiceHolder) holder);
    }

    @Override
    protected CommonHolder createHolder() {
        return newHolder();
    }

    public ReceivedVoiceItem(ChatContext context, ChatMessage message) {
        super(context, message, MessageType.RECEIVED_VOICE_MESSAGE);
    }

    protected ReceivedVoiceHolder newHolder() {
        return new ReceivedVoiceHolder();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_received_inner_voice;
    }

    /**
     * Reached through the base class's bindContent hook; this only looks up the inner views and
     * attaches no listeners.
     */
    protected void bindContent(View view, ReceivedVoiceHolder holder) {
        holder.playButton = (PlayButton) view.findViewById(R.id.pb_control);
        holder.timeText = (TextView) view.findViewById(R.id.lilithchat_sdk_tv_time);
        holder.unreadIcon = (ImageView) view.findViewById(R.id.lilithchat_sdk_iv_unread);
        holder.controlLayout = (LinearLayout) view.findViewById(R.id.lilithchat_sdk_layout_control);
    }

    @Override
    public void bindViewHolder(ViewHolder viewHolder) {
        super.bindViewHolder(viewHolder);
        ReceivedVoiceHolder voiceHolder = (ReceivedVoiceHolder) viewHolder;
        ChatMessage msg = getMessage();
        bindBubbleBackground(voiceHolder);

          // status 1024 marks a voice message that has not been played yet
          if (msg.getStatus() == 1024) {
                voiceHolder.unreadIcon.setVisibility(View.VISIBLE);
            } else {
                voiceHolder.unreadIcon.setVisibility(View.GONE);
            }
          voiceHolder.controlLayout.setOnClickListener(this);
        // optInt returns 0 when "duration" is missing, but extContent itself must be non-null
        // here.
        int duration = msg.extContent.optInt("duration");
        VoiceMessageHelper.bindVoice(voiceHolder.playButton, msg, duration);
        voiceHolder.playButton.setOnClickListener(this);
        VoicePlayControl control = VoicePlayControl.getInstance();
        // The same duration is given to prepareVoice, with this item as listener, so later
        // play-control callbacks land on this item.
        control.prepareVoice(voiceHolder.playButton, duration, this);

        VoiceMessageHelper.showDuration(voiceHolder.timeText, duration);
        VoiceMessageHelper.updateWidth(voiceHolder.timeText, duration, false);

        // The unread icon's tag holds the list position written in bindPosition. Only a tag made
        // of digits is parsed; for example, position 7 gives the tag 7, read back as "7", and this
        // item registers as the listener for index 7.
        Object tag = voiceHolder.unreadIcon.getTag();
        if (tag != null && TextUtils.isDigitsOnly(tag.toString())) {
            int p = Integer.parseInt(tag.toString());
            VoicePlayControl.getInstance().registerListener(p, this);
        }

        this.boundHolder = voiceHolder;
    }

    /**
     * The sender's custom left-bubble images are used only when the info, the configs, both bubble
     * entries and both URLs are present. If any one is missing, the default selector drawable is
     * used instead.
     */
    private void bindBubbleBackground(ReceivedVoiceHolder o) {
        UserBasicInfo info = UserInfoCache.getInstance().getUserInfo(getMessage().uid);
        if (info != null && info.bubbleConfigs != null && info.bubbleConfigs.leftNormal != null && info.bubbleConfigs.leftNormal.url != null
                && info.bubbleConfigs.leftPressed != null && info.bubbleConfigs.leftPressed.url != null) {
            loadNinePatchBackground(o.controlLayout, info.bubbleConfigs.leftNormal.url, info.bubbleConfigs.leftPressed.url);
        } else {
            Drawable drawableDef = getContext().getResources().getDrawable(R.drawable.lilithchat_sdk_chat_page_others_message_bg_selector);
            o.controlLayout.setBackgroundDrawable(drawableDef);
        }
    }

    @Override
    public void bindPosition(ViewHolder holder, int position) {
        super.bindPosition(holder, position);
        ((ReceivedVoiceHolder) holder).unreadIcon.setTag(position);
    }

    @Override
    public void onClick(View v) {
        // The whole control layout and the button both lead to the same handler. For the layout,
        // the bound holder's button is used, because the clicked view is the layout itself.
        int id = v.getId();
        if (id == R.id.lilithchat_sdk_layout_control) {
            onPlayButtonClick(boundHolder.playButton);
        } else if (id == R.id.pb_control) {
            onPlayButtonClick((PlayButton) v);
        }
    }

    private void onPlayButtonClick(PlayButton button) {
        // onComplete sets it back to true once the download this tap started finishes.
        autoPlay = false;
        int duration = getMessage().extContent.optInt("duration");
        VoicePlayControl.getInstance().play(button, false, duration, this);
        // The unread icon is hidden right away so the dot disappears without waiting for a rebind.
        VoiceMessageHelper.markAsRead(getMessage());
        boundHolder.unreadIcon.setVisibility(View.GONE);
    }

    @Override
    public void onProgressUpdate(int percents) {

    }

    @Override
    public void onStartPlay(int index) {
        boundHolder.unreadIcon.setVisibility(View.GONE);
        PlayButton button = boundHolder.playButton;
        button.showPlaying();
        VoiceTag tag = (VoiceTag) button.getTag();
        tag.fileUrl = getMessage().content;
        VoicePlayControl.getInstance().setPlayingButton(button);
    }

    @Override
    public void onComplete() {
        // While autoPlay is true, a completion is ignored; only the first completion after a tap
        // goes on to play the voice.
        if (autoPlay) {
            return;
        }
        autoPlay = true;
        PlayButton button = boundHolder.playButton;
        VoiceTag tag = (VoiceTag) button.getTag();
        // Without a tag there is nothing to play, so the completion is ignored.
        if (tag == null) {
            return;
        }
        // The tag's playing flag is cleared before the tag is handed to playVoice.
        tag.playing = false;
        VoicePlayControl control = VoicePlayControl.getInstance();
        control.playVoice(button, tag);
    }

    @Override
    public void onError() {
        // An error only changes the message status; no view is updated here.
        getMessage().setStatus(1536);
    }
}
