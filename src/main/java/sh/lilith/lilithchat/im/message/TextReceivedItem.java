/*
 * Shows a received text message with a sender-specific bubble, @-mention highlighting, emotion
 * images, selectable commands, link handling and an optional translation underneath.
 * bindViewHolder first sets the bubble background, then the translate icon, translated text and
 * status from the chat context's per-message translation state. It then builds the message text by
 * stacking span passes: mention parsing for content type 4, mention click spans, emotion tag
 * replacement and command spans. After the text is set, URL spans in the stored text are replaced,
 * and the text is set again if anything changed.
 */
package sh.lilith.lilithchat.im.message;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.command.CommandRegistry;
import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.lib.ui.ClickSpan;
import sh.lilith.lilithchat.lib.util.SpannableUtil;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.sdk.SdkSettings;

public class TextReceivedItem extends ReceivedCommonItem {

    public TextReceivedItem(ChatContext context, ChatMessage message) {
        super(context, message, MessageType.RECEIVED_TEXT_MESSAGE);
    }

    protected static class TextHolder extends CommonHolder {
        TextView content;
        TextView translated;
        TextView translatingState;
        View divider;
        ImageView translateIcon;
        LinearLayout container;
    }

    protected TextHolder newHolder() {
        return new TextHolder();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_received_inner_text;
    }

    @Override
    protected void bindContent(View convertView, CommonHolder holder_) {
        bindContent(convertView, (TextHolder) holder_);
    }

    protected void bindContent(View convertView, TextHolder holder) {
        holder.content = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_message_content);
        holder.divider = convertView.findViewById(R.id.lilithchat_sdk_view_message_content_divider);
        holder.translated = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_message_content_translated);
        holder.translateIcon = (ImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_translate);
        holder.translatingState = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_translating_state);
        holder.container = (LinearLayout) convertView.findViewById(R.id.lilithchat_sdk_layout_message_content_container);
        // One listener from the chat context serves every row's translate icon.
        holder.translateIcon.setOnClickListener(getChatContext().getTranslateClickListener());

        // LinkMovementMethod makes the mention, command and URL click spans respond to taps and
        // makes TextView store its text as a Spannable, which the cast after setText relies on.
        holder.content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected CommonHolder createHolder() {
        return newHolder();
    }

    @Override
    public void bindViewHolder(ViewHolder holder_) {
        super.bindViewHolder(holder_);
        TextHolder holder = (TextHolder) holder_;
        ChatMessage msg = getMessage();

        // These three run before the text is built, and each sets every view it owns on every
        // path, so a recycled holder shows no stale bubble or translation state.
        bindUserBubble(holder);
        bindTranslateButton(holder);
        bindTranslation(holder);

        String content = msg.content;
        // A null body is treated as empty so the span passes below always get a string to work on.
        if (content == null) {
            content = "";
        }

        // Only content type 4 is parsed for @-mention markup through SpannableUtil with the chat
        // context's at-sign listener; other types start from a plain SpannableString. applyAtSpans
        // then adds its own click spans on top of either result.
        Spannable applySpans2Content = (Spannable) applyAtSpans(msg.getContentType() == 4 ?
                SpannableUtil.parseAtSpans(content, getChatContext().getAtSignClickListener())
                : new SpannableString(content));
        // Emotion tags are replaced after the mention spans, so mention ranges are computed on the
        // text before any tag replacement.
        applySpans2Content = (Spannable) EmotionManager.getInstance().replaceTags(applySpans2Content);
        if (msg.extContent != null && msg.extContent.has("chat_select_command")) {
            JSONArray cmdList = msg.extContent.optJSONArray("chat_select_command");
            // Commands are applied only for a non-empty chat_select_command array; an empty array
            // or a non-array value leaves the text as it is.
            if (cmdList != null && cmdList.length() > 0) {
                applySpans2Content = (Spannable) CommandRegistry.getInstance().applyCommands(holder.content, applySpans2Content, cmdList);
            }
        }

        holder.content.setText(applySpans2Content);

        // Reading the text back gives the Spannable the TextView now holds, which replaceUrlSpans
        // edits; setText is repeated only when that call reports a change. The context must be a
        // PageActivity for the cast to succeed.
        Spannable spannable = (Spannable) holder.content.getText();
        if (replaceUrlSpans((PageActivity) getContext(), spannable)) {
            holder.content.setText(spannable);
        }
    }

    /**
     * The sender's custom left-side bubble is used only when both the normal and pressed image
     * URLs are known from the user info cache. Any missing piece, including a sender not in the
     * cache, falls back to the default selector drawable.
     */
    private void bindUserBubble(TextHolder holder) {
        ChatMessage msg = getMessage();
        UserBasicInfo userInfo = UserInfoCache.getInstance().getUserInfo(msg.uid);

        if (userInfo != null && userInfo.bubbleConfigs != null && userInfo.bubbleConfigs.leftNormal != null
                && userInfo.bubbleConfigs.leftNormal.url != null && userInfo.bubbleConfigs.leftPressed != null
                && userInfo.bubbleConfigs.leftPressed.url != null) {

            String normalUrl = userInfo.bubbleConfigs.leftNormal.url;
            String pressedUrl = userInfo.bubbleConfigs.leftPressed.url;
            loadNinePatchBackground(holder.container, normalUrl, pressedUrl);
        } else {

            Drawable bg = getContext().getResources()
                    .getDrawable(R.drawable.lilithchat_sdk_chat_page_others_message_bg_selector);
            holder.container.setBackgroundDrawable(bg);
        }
    }

    private CharSequence applyAtSpans(CharSequence src) {
        if (src != null) {

            String srcString = src.toString();
            Spannable gs = (Spannable) src;

            int pos = srcString.lastIndexOf(8197);
            while (pos != -1) {
                int locateColon = srcString.lastIndexOf("@", pos);
                // When no @ precedes a separator, locateColon is -1, the next search from -1
                // returns -1 and scanning stops, leaving any earlier text without spans.
                if (locateColon != -1) {
                    String switchName = srcString.substring(locateColon + 1, pos);
                    // The two-argument ClickSpan is used only when this message @-notifies the
                    // current user and the mentioned name equals that user's nickname; every other
                    // mention gets the one-argument form.
                    if (findAtSignMessage(getMessage()) != null && switchName.equals(SessionManager.getInstance().getCurrentUser().nickname)) {
                        ClickSpan span = new ClickSpan(false, true);
                        gs.setSpan(span, locateColon, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        ClickSpan span = new ClickSpan(false);
                        gs.setSpan(span, locateColon, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // The search restarts at the @ index, which cannot hold a separator, so each found
                // position is strictly left of the last and the loop always ends.
                pos = srcString.lastIndexOf(8197, locateColon);
            }
            return gs;
        }

        return null;
    }

    /**
     * Returns the message itself when the current user's uid appears in at_sign_notify_uid_list,
     * else null, and the caller only tests for null. A missing extContent or list counts as not
     * notified.
     */
    private ChatMessage findAtSignMessage(ChatMessage item) {
        if (item.extContent == null) {
            return null;
        }

        JSONArray jsonArray = item.extContent.optJSONArray("at_sign_notify_uid_list");
        if (jsonArray == null) {
            return null;
        }

        for (int index = 0; index < jsonArray.length(); index++) {
            if (SessionManager.getInstance().getCurrentUser().uid == jsonArray.optLong(index)) {
                return item;
            }
        }

        return null;
    }

    @Override
    public void bindPosition(ViewHolder holder_, int position) {
        super.bindPosition(holder_, position);
        TextHolder holder = (TextHolder) holder_;
        // The row position is stored on the icon, the view handed to the shared translate listener
        // on a tap, so that listener can tell which message was tapped.
        holder.translateIcon.setTag(Integer.valueOf(position));
    }

    private void bindTranslation(TextHolder holder) {
        // Translation state is looked up by message id. The nested translation object's showing
        // flag alone decides visibility, and a missing status or object means hidden.
        JSONObject transStatus = getChatContext().getTranslation(getMessage().getMessageId());
        JSONObject translation = transStatus != null ? transStatus.optJSONObject("translation") : null;
        boolean visible = translation != null ? translation.optBoolean("showing") : false;

        if (visible) {
            holder.translated.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
            holder.translated.setText(translation.optString("text"));
        }
        else {
            holder.translated.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            // Hidden rows clear the text so a recycled holder cannot later reveal an earlier
            // message's translation.
            holder.translated.setText("");
        }
    }

    private void bindTranslateButton(TextHolder holder) {
        // the button is visible when:
        // a) translate button hasn't been clicked, AND
        // b) the translation is not shown, AND
        // c) AND the translatable is enabled, AND
        // d) the message's source language differs from the
        //    app's current locale.

        String srcLang = null;
        JSONObject extra = getMessage().extContent;
        if (extra != null) {
            srcLang = extra.optString("source_lang");
        }

        // if source language is not available, don't bother showing the
        // translate button at all.
        if (srcLang != null && LilithChatInternal.getLocaleString() != null &&
                !LilithChatInternal.getLocaleString().startsWith(srcLang)) {

            JSONObject transStatus = getChatContext().getTranslation(getMessage().getMessageId());
            JSONObject translation = transStatus != null ? transStatus.optJSONObject("translation") : null;
            boolean transShown = translation != null && translation.optBoolean("showing");
            // if the translation is displayed, then there is no need to show
            // the translate button
            if (transShown) {
                holder.translateIcon.setVisibility(View.GONE);
            } else {
                // button has been clicked before
                if (transStatus != null && transStatus.optBoolean("translate_button_clicked")) {
                    holder.translateIcon.setVisibility(View.GONE);
                } else {
                    if (SdkSettings.getInstance().showTranslation) {
                        holder.translateIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.translateIcon.setVisibility(View.GONE);
                    }
                }
            }

            // states
            int state = translation != null ? translation.optInt("translation_state") : 0;
            // translation_state is mapped as follows: 0 or missing hides the status; 1 shows the
            // translating text; any other value shows the translated text only while the
            // translation is showing. For example, a state of 2 with showing false hides the
            // status.
            if (state == 0) {
                holder.translatingState.setVisibility(View.GONE);
            } else {
                holder.translatingState.setVisibility(View.VISIBLE);
                if (state == 1) {
                    holder.translatingState.setText(R.string.lilithchat_sdk_translating);
                } else {
                    if (transShown) {
                        holder.translatingState.setText(R.string.lilithchat_sdk_translated);
                    } else {
                        holder.translatingState.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Both views are hidden when no source language or locale string is available, or when
            // the locale already starts with the source language, e.g. locale en_US with source
            // en.
            holder.translateIcon.setVisibility(View.GONE);
            holder.translatingState.setVisibility(View.GONE);
        }
    }
}
