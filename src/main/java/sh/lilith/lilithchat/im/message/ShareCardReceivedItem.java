/*
 * Shows a received location share: a title naming the sharer and a clickable line made of a remote
 * icon followed by the territory name. showLocation builds that line as one Spannable, with an
 * image span over its first character and a click span over the rest. A tap on the click span
 * passes ext_content to the native side. The LinkMovementMethod on the content view is what lets
 * the click span receive taps.
 */
package sh.lilith.lilithchat.im.message;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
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

public class ShareCardReceivedItem extends ReceivedCommonItem {

    protected static class ShareCardHolder extends CommonHolder {
        TextView title;
        TextView content;
    }

    public ShareCardReceivedItem(ChatContext context, ChatMessage message) {
        super(context, message, MessageType.RECEIVED_SHARE_LOCATION);
    }

    protected ShareCardHolder newHolder() {
        return new ShareCardHolder();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_received_inner_share_location;
    }

    @Override
    protected void bindContent(View convertView, CommonHolder holder_) {
        bindContent(convertView, (ShareCardHolder) holder_);
    }

    protected void bindContent(View convertView, ShareCardHolder holder) {
        holder.title = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_message_content);
        holder.content = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_message_subcontent);
        holder.content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected CommonHolder createHolder() {
        return newHolder();
    }

    @Override
    public void bindViewHolder(ViewHolder holder_) {
        super.bindViewHolder(holder_);
        ShareCardHolder holder = (ShareCardHolder) holder_;

        ChatMessage msg = getMessage();
        JSONObject jcontent = msg.extContent;
        if (jcontent != null) {
            if (jcontent.has("sharer_name")) {
                String content = getContext().getString(R.string.lilithchat_sdk_location_message_share_location);
                // The title is rewritten only when sharer_name is present; the string resource
                // serves as a format pattern filled with the sharer's name.
                holder.title.setText(String.format(content, jcontent.optString("sharer_name")));
            }
            showLocation(holder.content, jcontent.optString("name"), jcontent.optString("icon_url"), jcontent.optString("ext_content"));

        }
    }

    private void showLocation(TextView label, String name, String iconUrl, String extContent) {
        if (name != null && iconUrl != null) {
            // Its length of one marks the boundary between the two spans: the image span covers
            // index 0 to 1 of the formatted text.
            final String imgDemo = " ";

            // The territory pattern is filled with the name; the image span then draws the icon in
            // place of the first character of the result.
            String nameStr = String.format(getContext().getString(R.string.lilithchat_sdk_location_message_territory),
                    name);

            Spannable spannable = new SpannableString(nameStr);

            RemoteImageSpan span = new RemoteImageSpan(label, label.getContext(),
                    R.drawable.lilithchat_sdk_icon_blank, 0, iconUrl);
            // The icon is capped at one and a half times the text size, with the int cast dropping
            // any fraction, e.g. 30 px text gives a 45 px maximum height.
            span.setMaxHeight((int) (label.getTextSize() * 1.5f));
            spannable.setSpan(span, 0, imgDemo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            {
                ClickSpan cspan = new ClickSpan(extContent, new ClickSpan.OnClickListener() {
                    @Override
                    public void onClick(String url) {
                        NativeNotifier.sendExtensionContent(url);
                    }
                });
                // The click span runs from index 1 to the end, e.g. [1, 11) for an 11-character
                // string, so it never overlaps the icon.
                spannable.setSpan(cspan, imgDemo.length(), nameStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            label.setText(spannable);
        }
    }
}
