/*
 * Renders a sent text message inside a bubble. Each bind first updates the translation area, then
 * sets the bubble background from the current user's bubble config or a default selector, then
 * shows the styled content. The styled content is built once per message and cached on
 * ChatMessage.styledContent: mentions are made clickable, emotion tags are replaced and optional
 * chat commands are applied. Later binds skip that rebuild and only rerun the URL span
 * replacement.
 */
package sh.lilith.lilithchat.im.message;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.command.CommandRegistry;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.lib.ui.ClickSpan;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.session.SessionManager;

public class SentTextHolder extends SentOuterCommonItem {
    /**
     * Holds every view the inner and outer text layouts expose; the cast in findViews works
     * because createHolder returns this type.
     */
    protected static class TextViewHolder extends OuterCommonHolder {
        TextView content;
        TextView translatedContent;
        TextView translatingState;
        View divider;
        LinearLayout container;
    }

    @Override
    protected void findViews(View root, OuterCommonHolder holder) {
        bindHolder(root, (TextViewHolder)holder);
    }

    @Override
    protected OuterCommonHolder createHolder() {
        return newViewHolder();
    }

    public SentTextHolder(ChatContext context, ChatMessage message) {
        super(context, message, MessageType.SENT_TEXT_MESSAGE);
    }

    @Override
    protected int getOuterLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_sent_outer_text;
    }

    protected TextViewHolder newViewHolder() {
        return new TextViewHolder();
    }

    @Override
    protected int getInnerLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_sent_inner_text;
    }

    protected void bindHolder(View root, TextViewHolder holder) {
        holder.content = (TextView) root.findViewById(R.id.lilithchat_sdk_tv_message_content);
        holder.divider = root.findViewById(R.id.lilithchat_sdk_view_message_content_divider);
        holder.translatedContent = (TextView) root.findViewById(R.id.lilithchat_sdk_tv_message_content_translated);
        holder.translatingState = (TextView) root.findViewById(R.id.lilithchat_sdk_tv_translating_state);
        // Without this movement method, the ClickSpans added for mentions would not react to taps.
        holder.content.setMovementMethod(LinkMovementMethod.getInstance());
        holder.container = (LinearLayout)root.findViewById(R.id.lilithchat_sdk_layout_message_content_container);
    }

    @Override
    public void bindViewHolder(ViewHolder viewHolder) {
        super.bindViewHolder(viewHolder);

        TextViewHolder textViewHolder = (TextViewHolder)viewHolder;
        ChatMessage message = getMessage();

        // the message content (actual text):
        String text = message.content == null ? "" : message.content;

        updateTranslation(textViewHolder);

        compareTo(textViewHolder);

        // Because the result is cached on the message, command spans are applied against whichever
        // content view first bound this message. A later change to extContent is not picked up
        // while styledContent stays set.
        if (message.styledContent == null) {
            // the styled message content, built once and cached on the message:
            Spannable iSpannable = (Spannable)linkifyMentions(new SpannableString(text));
            Spannable oSpannable = (Spannable) EmotionManager.getInstance().replaceTags(iSpannable);
            // param for dynamic command
            if (message.extContent != null && message.extContent.has("chat_select_command")) {
                JSONArray cmdInfos = message.extContent.optJSONArray("chat_select_command");
                // A missing, non-array or empty chat_select_command value leaves the
                // emotion-processed spannable unchanged.
                if (cmdInfos != null && cmdInfos.length() > 0) {
                    oSpannable = (Spannable) CommandRegistry.getInstance().applyCommands(textViewHolder.content, oSpannable, cmdInfos);
                }
            }
            message.styledContent = oSpannable;
        }
        if (message.styledContent != null) {
            textViewHolder.content.setText((Spannable)message.styledContent);
            // Reading the text back gives the TextView's own spannable buffer, so URL span
            // replacement edits what is displayed rather than the cached styledContent. The text
            // is set again only when replaceUrlSpans reports a change.
            Spannable spannable = (Spannable)textViewHolder.content.getText();
            if (replaceUrlSpans((PageActivity)getContext(), spannable)) {
                textViewHolder.content.setText(spannable);
            }
        }
    }

    /**
     * The custom nine-patch bubble is used only when both the normal and pressed URLs are present.
     * Any missing link in that chain falls back to the built-in selector, so a half-configured
     * bubble is never applied.
     */
    private void compareTo(TextViewHolder textViewHolder) {
        UserInfo2 userInfo2 = SessionManager.getInstance().getCurrentUser();
        if (null != userInfo2 && null != userInfo2.bubbleConfig && null != userInfo2.bubbleConfig.rightNormal && null != userInfo2.bubbleConfig.rightNormal.url &&
                null != userInfo2.bubbleConfig.rightPressed && null != userInfo2.bubbleConfig.rightPressed.url) {

            loadNinePatchBackground(textViewHolder.container, userInfo2.bubbleConfig.rightNormal.url, userInfo2.bubbleConfig.rightPressed.url);
        } else {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.lilithchat_sdk_chat_page_my_message_bg_selector);
            textViewHolder.container.setBackgroundDrawable(drawable);
        }
    }

    private CharSequence linkifyMentions(CharSequence text) {
        if (text == null) {
            return null;
        }

        String str = text.toString();
        Spannable spannable = (Spannable)text;
        // U+2005 marks the end of an @mention
        int flag = 8197;
        int atPos;
        for (int pos = str.lastIndexOf(flag);
             pos != -1;
             pos = str.lastIndexOf(flag, atPos)) {
            atPos = str.lastIndexOf("@", pos);
            if (atPos != -1) {
                spannable.setSpan(new ClickSpan(false), atPos, pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannable;
    }

    /**
     * Reads the per-message translation record from the chat context. A missing record or missing
     * "translation" object is treated as not showing, with state 0.
     */
    private void updateTranslation(TextViewHolder textViewHolder) {
        JSONObject translation = getChatContext().getTranslation(getMessage().getMessageId());
        JSONObject translatedTextJson = (translation != null ? translation.optJSONObject("translation") : null);
        boolean isShowingTranslation = (translatedTextJson != null && translatedTextJson.optBoolean("showing"));
        // 0: idle, 1: translating
        int translationState = (translatedTextJson != null ? translatedTextJson.optInt("translation_state") : 0);

        if (isShowingTranslation) {
            textViewHolder.translatedContent.setVisibility(View.VISIBLE);
            textViewHolder.divider.setVisibility(View.VISIBLE);
            textViewHolder.translatedContent.setText(translatedTextJson.optString("text"));
        } else {
            textViewHolder.translatedContent.setVisibility(View.GONE);
            textViewHolder.divider.setVisibility(View.GONE);
            textViewHolder.translatedContent.setText("");
        }

        // A nonzero state shows the label, which then narrows: 1 reads as translating, and any
        // other value reads as translated only while the translation is showing, otherwise the
        // label is hidden again. For example, state 2 with showing false ends with the label gone.
        if (translationState == 0) {
            textViewHolder.translatingState.setVisibility(View.GONE);
        } else {
            textViewHolder.translatingState.setVisibility(View.VISIBLE);
            if (translationState == 1) {
                textViewHolder.translatingState.setText(R.string.lilithchat_sdk_translating);
            } else if (isShowingTranslation){
                textViewHolder.translatingState.setText(R.string.lilithchat_sdk_translated);
            } else {
                textViewHolder.translatingState.setVisibility(View.GONE);
            }
        }
    }
}
