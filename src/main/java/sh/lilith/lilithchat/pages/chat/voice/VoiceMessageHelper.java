/*
 * Binds a voice chat message to a PlayButton, and sizes and labels its bubble. bindVoice makes
 * sure the button carries a VoiceTag and stores the message in it. prepareVoiceTag then fills in
 * the position, cache path, url and send flag, and updatePlayState brings the button's drawn state
 * in line with whether VoicePlayHelper is playing that cache path. updateWidth scales the bubble
 * by duration, showDuration writes the length label, and markAsRead moves a message between status
 * codes and saves it through MessageStorage.
 */
package sh.lilith.lilithchat.pages.chat.voice;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.storage.MessageStorage;
import sh.lilith.lilithchat.lib.ui.PlayButton;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class VoiceMessageHelper {

    public static float minDuration = 3;//小于这个时长则显示最短的麦克风宽度，默认3秒
    /**
     * Lengths are capped at this value before being divided by it, so the fraction of maxWidth
     * that updateWidth adds never goes above 1.
     */
    public static float maxDuration = 60;//大于这个时长则显示最长的麦克风宽度，默认60秒

    /**
     * 根据消息状态填充播放按钮上的语音信息
     */
    public static VoiceTag prepareVoiceTag(PlayButton playButton, int position) {
        Context context = playButton.getContext();
        // The tag must already be a VoiceTag with its message set, which bindVoice does before
        // calling this; otherwise vt or message is null here.
        VoiceTag vt = (VoiceTag) playButton.getTag();
        ChatMessage message = vt.message;
        String voiceUrl = message.content;
        // Every message sets the tag's position, path and url, so a recycled button holds none of
        // its last message's; status 256 (still sending) also gets sendFailed set.
        vt.position = position;
        // The local path comes from the url, so updatePlayState can match this message against the
        // player by path.
        vt.filePath = VoiceDownloader.getCachePath(context, voiceUrl);
        vt.fileUrl = voiceUrl;
        if(message.getStatus() != 256) {
            vt.sendFailed = false;
        } else {
            vt.sendFailed = true;
        }
        return vt;
    }

    /**
     * 把消息绑定到播放按钮，并同步按钮的播放状态
     */
    public static void bindVoice(PlayButton playButton, ChatMessage chatMessage, int position) {
        // A button gets a VoiceTag only the first time; a recycled button keeps its tag and has
        // its fields overwritten.
        if (playButton.getTag() == null) {
            playButton.setTag(new VoiceTag());
        }

        VoiceTag vt = ((VoiceTag)playButton.getTag());
        // The message must be stored before prepareVoiceTag, because that method reads it back
        // from the tag.
        vt.message = chatMessage;
        vt = prepareVoiceTag(playButton, position);
        updatePlayState(playButton, vt);
    }

    /**
     * The button is changed only when its shown state differs from the player's, so rebinding a
     * row whose state has not changed only updates vt.playing.
     */
    private static void updatePlayState(PlayButton pb, VoiceTag vt) {
        boolean isPlaying = VoicePlayHelper.getInstance().isPlayingPath(vt.filePath);
        vt.playing = isPlaying;
        if (isPlaying) {
            if (!pb.isPlaying()) {
                VoicePlayControl.getInstance().switchButton(pb, false);
                pb.showPlaying();
            }
        } else {
            if (pb.isPlaying()) {
                pb.showStopped();
            }
        }
    }

    /**
     * The duration is written followed by two apostrophes, so 12 shows as 12''; zero or a negative
     * value hides the label. The input is returned unchanged.
     */
    public static int showDuration(TextView timeView, int duration) {
        if(duration > 0) {
            timeView.setText(duration + "''");
            timeView.setVisibility(View.VISIBLE);
        } else {
            timeView.setVisibility(View.GONE);
        }
        return duration;
    }

    /**
     * 根据语音的时长调整语音气泡的宽度
     */
    public static void updateWidth(View voiceLayout, int voiceLength, boolean isFloatWindow) {
        Resources r = voiceLayout.getResources();

        // This is the extra width added on top of minWidth at full length, not the bubble's total
        // width. In a float window it is 40% of the float window width dimension.
        int maxWidth; //window的最大宽度
        if (isFloatWindow) {
            // 浮窗模式
            maxWidth = (int)(0.4 * r.getDimensionPixelSize(R.dimen.lilithchat_sdk_float_window_business_width));
        } else {
            // 普通的聊天记录
            DisplayMetrics dm = voiceLayout.getContext().getResources().getDisplayMetrics();
            float windowWidth = dm.widthPixels;
            maxWidth = (int)(0.5 * windowWidth); //最大宽度为window的一半
        }

        // 录制小于3秒,显示最小宽度
        int minWidth = r.getDimensionPixelSize(R.dimen.lilithchat_sdk_float_window_voice_item_min_width);
        ViewGroup.LayoutParams params = voiceLayout.getLayoutParams();

        // Example with defaults: a 30s clip on a 1080px screen gets minWidth + (int)(540 * 30/60)
        // = minWidth + 270. Lengths above maxDuration get the max width, so 90s gives minWidth +
        // 540.
        if(voiceLength < minDuration) {
            // Any length under minDuration, including 0 and negative values, gets only the minimum
            // width.
            params.width = minWidth;
        } else {
            params.width = minWidth + (int)(maxWidth * (Math.min(voiceLength, maxDuration) / maxDuration));
        }
        // The params are set back on the view so that the new width is applied at the next layout.
        voiceLayout.setLayoutParams(params);
    }

    /**
     * Only statuses 1024 and 1536 are changed to 1280 and saved. Any other status, including 1280
     * itself, writes nothing, so repeated calls are harmless.
     */
    public static void markAsRead(ChatMessage chatMessage) {
        int statusCode = chatMessage.getStatus();
        if(statusCode == 1024 || statusCode == 1536) {
            chatMessage.setStatus(1280);
            MessageStorage.getInstance().update(chatMessage);
        }
    }

}
