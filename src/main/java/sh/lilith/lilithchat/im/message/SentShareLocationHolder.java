/*
 * Renders a sent share-location chat message. The holder's two text views are looked up once. On
 * each bind, the sharer line is filled from the message's extContent JSON. The sub-line is then
 * rebuilt as a spannable: a remote icon sits on its first character, and a clickable span covers
 * the rest and forwards the ext_content string to NativeNotifier.
 */
package sh.lilith.lilithchat.im.message;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.ui.RemoteImageSpan;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.lib.ui.ClickSpan;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.sdk.NativeNotifier;

public class SentShareLocationHolder extends SentOuterCommonItem {
    /**
     * Carries the two text views for this message kind; the cast in findViews works because
     * createHolder returns this type.
     */
    protected static class ShareLocationViewHolder extends OuterCommonHolder {
        TextView content;
        TextView subContent;
    }

    @Override
    protected void findViews(View root, OuterCommonHolder holder) {
        bindHolder(root, (ShareLocationViewHolder)holder);
    }

    @Override
    protected OuterCommonHolder createHolder() {
        return newViewHolder();
    }

    public SentShareLocationHolder(ChatContext context, ChatMessage message) {
        super(context, message, MessageType.SENT_SHARE_LOCATION);
    }

    protected ShareLocationViewHolder newViewHolder() {
        return new ShareLocationViewHolder();
    }

    @Override
    protected int getInnerLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_sent_inner_share_location;
    }

    protected void bindHolder(View root, ShareLocationViewHolder holder) {
        holder.content = (TextView) root.findViewById(R.id.lilithchat_sdk_tv_message_content);
        holder.subContent = (TextView)root.findViewById(R.id.lilithchat_sdk_tv_message_subcontent);
        // LinkMovementMethod lets the ClickSpan set in showLocation receive taps; without it the
        // territory line would not respond to clicks.
        holder.subContent.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void bindViewHolder(ViewHolder viewHolder) {
        super.bindViewHolder(viewHolder);

        ShareLocationViewHolder locationViewHolder = (ShareLocationViewHolder)viewHolder;
        JSONObject extra = getMessage().extContent;
        if (extra != null) {
            // Without sharer_name, the content view is not touched and keeps its current text, but
            // the territory line below is still rebuilt.
            if (extra.has("sharer_name")) {
                String text = getContext().getString(R.string.lilithchat_sdk_location_message_share_location);
                locationViewHolder.content.setText(String.format(text, extra.optString("sharer_name")));
            }
            // optString returns an empty string for a missing key, so none of these three
            // arguments is null.
            showLocation(locationViewHolder.subContent, extra.optString("name"),
                    extra.optString("icon_url"),extra.optString("ext_content"));
        }
    }

    private void showLocation(final TextView textView, final String name,
                              final String iconUrl, final String extContent) {
        if (name == null || iconUrl == null) {
            return;
        }

        String text = String.format(getContext().getString(R.string.lilithchat_sdk_location_message_territory), name);
        Spannable hintSpannable = new SpannableString(text);

        RemoteImageSpan imgSpan = new RemoteImageSpan(textView, textView.getContext(), R.drawable.lilithchat_sdk_icon_blank, 0, iconUrl);
        // Caps the icon height relative to the font; for example, 14px text gives 14 * 1.5 = 21px
        // after truncation to int.
        imgSpan.setMaxHeight((int) (textView.getTextSize() * 1.5f));

        // The image span covers only index 0, so the first character of the formatted territory
        // string is drawn as the icon. The click span covers index 1 through the end. Both use
        // exclusive bounds, so text inserted at either edge does not extend them.
        hintSpannable.setSpan(imgSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        hintSpannable.setSpan(new ClickSpan(extContent, new ClickSpan.OnClickListener() {
                @Override
                public void onClick(String url) {
                    NativeNotifier.sendExtensionContent(url);
                }
            }), 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(hintSpannable);
    }
}
