/*
 * Renders a received game share card: a title, an HTML-formatted body and an image, all read from
 * the message's extContent JSON, and forwards the whole card to the native side when tapped.
 * bindContent looks the views up and attaches one click listener per holder. bindViewHolder then
 * fills those views for the current message and stores that message on the container's tag, which
 * is what the listener reads on a tap. Text may come from a keyed entry under language_list,
 * falling back to the top-level fields. An optional title_bg_color tints a mutated copy of the
 * title background shape.
 */
package sh.lilith.lilithchat.im.message;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.lib.util.GlideImageHelper;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.sdk.SdkSettings;

public class ComplexMultipleReceivedItem extends ReceivedCommonItem {

    public ComplexMultipleReceivedItem(ChatContext context, ChatMessage message) {
        super(context, message, MessageType.RECEIVED_GAME_SHARE_CARD);
    }

    /**
     * View references found once in bindContent and reused each time the row is rebound to another
     * message.
     */
    protected static class CardHolder extends CommonHolder {
        TextView title;
        TextView content;
        ImageView image;
        RelativeLayout container;
    }

    protected CardHolder newHolder() {
        return new CardHolder();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_received_inner_game_share_card;
    }

    @Override
    protected void bindContent(View convertView, CommonHolder holder_) {
        bindContent(convertView, (CardHolder) holder_);
    }

    protected void bindContent(View convertView, CardHolder holder) {
        holder.title = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_share_title);
        holder.content = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_share_content);
        holder.image = (ImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_share_avatar);
        holder.container = (RelativeLayout) convertView.findViewById(R.id.lilithchat_sdk_layout_message_container);
        // The listener is created once per holder but reads the message from the view's tag, which
        // bindViewHolder overwrites on every bind, so a recycled row forwards the message it
        // currently shows.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatMessage messag = (ChatMessage) v.getTag();
                // A tap before any bind, or on a message without extContent, does nothing.
                if (messag != null && messag.extContent != null) {
                    NativeNotifier.sendShareMessage(messag.targetId, messag.msgType, messag.extContent);
                }
            }
        });
    }

    @Override
    protected CommonHolder createHolder() {
        return newHolder();
    }

    @Override
    public void bindViewHolder(ViewHolder holder) {
        super.bindViewHolder(holder);
        CardHolder cardHolder = (CardHolder) holder;

        ChatMessage msg = getMessage();
        JSONObject extra = msg.extContent;
        if (extra != null) {
            if (extra.has("language_list")) {
                // The key looked up under language_list is the string returned by SdkSettings
                // getServerHost(). For example, with extContent {language_list:{K:{title:...,
                // content:...}}} and K equal to that string, only the nested object's title and
                // content are used; otherwise the top-level ones apply.
                JSONObject jlanguage_ist = extra.optJSONObject("language_list");
                String language = SdkSettings.getInstance().getServerHost();
                if (jlanguage_ist != null && jlanguage_ist.has(language)) {
                    bindCardText(cardHolder, jlanguage_ist.optJSONObject(language));
                } else {
                    bindCardText(cardHolder, extra);
                }
            } else {
                bindCardText(cardHolder, extra);
            }
            // The image is requested only when the key is present, with the imageviewer icon as
            // placeholder.
            if (extra.has("content_img_url")) {
                GlideImageHelper.loadImage(cardHolder.image, extra.optString("content_img_url"), R.drawable.lilithchat_sdk_icon_imageviewer_light);
            }
            if (extra.has("title_bg_color")) {
                try {
                    // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB and a fixed set of
                    // colour names; anything else throws IllegalArgumentException, caught below,
                    // and the title background is left as it was.
                    int color = Color.parseColor(extra.optString("title_bg_color"));
                    StateListDrawable drawable = new StateListDrawable();
                    // The drawable obtained from resources is mutated first, so this colour stays
                    // off the shared drawable state used by other users of the same resource.
                    GradientDrawable d = (GradientDrawable) cardHolder.title.getContext().getResources()
                            .getDrawable(R.drawable.lilithchat_sdk_shape_game_share_card_title).mutate();
                    d.setColor(color);
                    // An empty state set matches every view state, so the tinted shape shows
                    // whether the title is pressed or not.
                    drawable.addState(new int[0], d);
                    cardHolder.title.setBackgroundDrawable(drawable);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Set after the extContent branch, so a card without extContent still carries its message;
        // the click listener then ignores it.
        cardHolder.container.setTag(msg);
    }

    /**
     * Each field is written only when its key exists; content goes through Html.fromHtml so markup
     * such as <b> renders as styled text rather than literal tags.
     */
    private void bindCardText(CardHolder holder, JSONObject json) {
        if (json.has("title")) {
            holder.title.setText(json.optString("title"));
        }
        if (json.has("content")) {
            Spanned spanned = Html.fromHtml(json.optString("content"));
            holder.content.setText(spanned);
        }
    }
}
