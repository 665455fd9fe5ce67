/*
 * Renders a sent share card whose title, HTML body, image and title colour all come from the
 * message's extContent JSON, and passes taps on the card to NativeNotifier. bindHolder looks up
 * the views once for each created view, through findViews. bindViewHolder runs on every bind and
 * stores the message as the container's tag, which is how the one click listener knows which
 * message was tapped. When extContent has a language_list entry for the SDK's current language,
 * the text comes from that nested object; otherwise it comes from the top level.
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

public class GameShareCardItem extends SentOuterCommonItem {
    public GameShareCardItem(ChatContext context, ChatMessage message) {
        super(context, message, MessageType.SENT_GAME_SHARE_CARD);
    }

    protected GameShareCardHolder newHolder() {
        return new GameShareCardHolder();
    }

    @Override
    protected int getInnerLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_sent_inner_game_share_card;
    }

    @Override
    protected void findViews(View parent, OuterCommonHolder holder) {
        bindHolder(parent, (GameShareCardHolder) holder);
    }

    @Override
    protected OuterCommonHolder createHolder() {
        return newHolder();
    }

    /**
     * The click listener is attached once, when the views are found, and reads the message from
     * the view's tag at click time, so it reports whichever message was bound last. A null tag or
     * a message without extContent makes the tap do nothing.
     */
    protected void bindHolder(View parent, GameShareCardHolder holder) {
        holder.title = (TextView) parent.findViewById(R.id.lilithchat_sdk_tv_share_title);
        holder.content = (TextView) parent.findViewById(R.id.lilithchat_sdk_tv_share_content);
        holder.avatar2 = (ImageView) parent.findViewById(R.id.lilithchat_sdk_iv_share_avatar);
        holder.container = (RelativeLayout) parent.findViewById(R.id.lilithchat_sdk_layout_message_container);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatMessage msg = (ChatMessage) v.getTag();
                if (msg != null && msg.extContent != null) {
                    JSONObject extra = msg.extContent;
                    NativeNotifier.sendShareMessage(msg.targetId, msg.msgType, extra);
                }
            }
        });
    }

    @Override
    public void bindViewHolder(ViewHolder viewHolder) {
        // The base class binds the avatar and the sending state before the card's own fields are
        // filled.
        super.bindViewHolder(viewHolder);
        GameShareCardHolder cardHolder = (GameShareCardHolder) viewHolder;
        ChatMessage msg = getMessage();
        JSONObject json = msg.extContent;
        if (json != null) {
            // Example: with the SDK language "en" and a language_list of {"en":{...}}, title and
            // content come from the "en" object. If language_list has no "en" key, the top-level
            // title and content are used.
            if (json.has("language_list")) {
                JSONObject languageList = json.optJSONObject("language_list");
                String language = SdkSettings.getInstance().getLanguage();
                if (languageList != null && languageList.has(language)) {
                    JSONObject localizedContent = languageList.optJSONObject(language);
                    bindLocalizedText(cardHolder, localizedContent);
                } else {
                    bindLocalizedText(cardHolder, json);
                }
            } else {
                bindLocalizedText(cardHolder, json);
            }
            // The image is loaded only when the key exists; without it, the image view is not
            // touched on this bind.
            if (json.has("content_img_url")) {
                GlideImageHelper.loadImage(cardHolder.avatar2, json.optString("content_img_url"),
                        R.drawable.lilithchat_sdk_icon_imageviewer_light);
            }
            if (json.has("title_bg_color")) {
                // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException for other strings. The exception is caught, so an
                // unparseable colour leaves the title background as it was and the bind goes on.
                try {
                    int color = Color.parseColor(json.optString("title_bg_color"));
                    StateListDrawable background = new StateListDrawable();
                    // A mutated copy of the drawable resource is recolored before being wrapped in a
                    // one-state StateListDrawable.
                    GradientDrawable stateDrawable = (GradientDrawable) cardHolder.title.getContext().getResources()
                            .getDrawable(R.drawable.lilithchat_sdk_shape_game_share_card_title).mutate();
                    stateDrawable.setColor(color);
                    // An empty state set matches every view state, so the single recoloured
                    // drawable is shown whether or not the title is pressed.
                    background.addState(new int[]{}, stateDrawable);
                    cardHolder.title.setBackgroundDrawable(background);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        // The tag is set even when extContent is null; the click listener checks extContent itself
        // before sending anything.
        cardHolder.container.setTag(msg);
    }

    private void bindLocalizedText(GameShareCardHolder holder, JSONObject json) {
        // Each field is set only if its key exists in the chosen object.
        if (json.has("title")) {
            holder.title.setText(json.optString("title"));
        }
        if (json.has("content")) {
            // Html.fromHtml turns markup in the content, such as <b>, into styled spans, so the
            // body is shown formatted rather than as raw tags.
            Spanned html = Html.fromHtml(json.optString("content"));
            holder.content.setText(html);
        }
    }

    /**
     * bindHolder fills these fields, and the container also carries the bound message as its tag
     * for the click listener.
     */
    protected static class GameShareCardHolder extends OuterCommonHolder {
        TextView title;
        TextView content;
        ImageView avatar2;
        RelativeLayout container;
    }
}
