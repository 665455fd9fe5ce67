/*
 * Shows a received picture whose URL is the message content, with tap and long-press listeners
 * supplied by the chat context. GIFs are sized to their own aspect ratio within 120 dp and shown
 * without the mask; other images use the layout's inflated size with the mask. GIFs load through a
 * thumbnail first unless the device is on Wi-Fi.
 */
package sh.lilith.lilithchat.im.message;

import android.view.View;
import android.view.ViewGroup;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.common.network.NetworkType;
import sh.lilith.lilithchat.common.network.NetworkUtils;
import sh.lilith.lilithchat.lib.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.ui.FixedSideImageView;
import sh.lilith.lilithchat.lib.util.CommonUtil;
import sh.lilith.lilithchat.lib.util.GlideImageHelper;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class ImageReceivedItem extends ReceivedCommonItem {

    public ImageReceivedItem(ChatContext context, ChatMessage message) {
        super(context, message, MessageType.RECEIVED_IMAGE_MESSAGE);
    }

    protected static class ImageHolder extends CommonHolder {
        FixedSideImageView image;
        /**
         * Layout size as inflated, saved in bindContent so non-GIF rows can restore it after a
         * recycled holder was resized for a GIF.
         */
        int defaultWidth;
        int defaultHeight;
    }

    protected ImageHolder newHolder() {
        return new ImageHolder();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_received_inner_image;
    }

    @Override
    protected void bindContent(View convertView, CommonHolder holder_) {
        bindContent(convertView, (ImageHolder) holder_);
    }

    protected void bindContent(View convertView, ImageHolder holder) {
        holder.image = (FixedSideImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_content_image);
        ViewGroup.LayoutParams defaultLp = holder.image.getLayoutParams();
        holder.defaultWidth = defaultLp.width;
        holder.defaultHeight = defaultLp.height;
        holder.image.setOnClickListener(getChatContext().getImageClickListener());
        holder.image.setOnLongClickListener(getChatContext().getImageLongClickListener());
    }

    @Override
    protected CommonHolder createHolder() {
        return newHolder();
    }

    @Override
    public void bindViewHolder(ViewHolder holder_) {
        super.bindViewHolder(holder_);
        ImageHolder holder = (ImageHolder) holder_;
        String url = getMessage().content;
        // Any URL containing .gif in any letter case counts as a GIF, even when that text appears
        // mid-URL, such as in a query string.
        boolean isGif = url.toLowerCase().contains(".gif");

        if (isGif) {
            // Dimensions come from the URL through CommonUtil.getImageSize and are then scaled
            // against a 120 dp limit converted to pixels.
            ImageSize imageSize = CommonUtil.getImageSize(url);
            imageSize = CommonUtil.scaleImageSize(imageSize, CommonUtil.dpToPx(getContext(), 120.0F));
            ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
            lp.width = imageSize.width;
            lp.height = imageSize.height;
        } else {
            // The layout params are written on every bind, so the size always matches the current
            // message's type.
            ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
            lp.width = holder.defaultWidth;
            lp.height = holder.defaultHeight;
        }

        holder.image.setShouldApplyMask(!isGif);

        // Only GIFs on a non-Wi-Fi network take the thumbnail path; every other case, including
        // any GIF on Wi-Fi, loads the big image.
        if (isGif && NetworkUtils.getNetworkType(getContext()) != NetworkType.WIFI) {
            GlideImageHelper.loadWithThumbnail(holder.image, url,
                    R.drawable.lilithchat_sdk_icon_imageviewer_light, true);
        } else {
            GlideImageHelper.loadBigImage(holder.image, url,
                    R.drawable.lilithchat_sdk_icon_imageviewer_light, true);
        }
    }

    @Override
    public void bindPosition(ViewHolder holder_, int position) {
        super.bindPosition(holder_, position);
        ImageHolder holder = (ImageHolder) holder_;
        // The position is boxed into the image view's tag; that view is what the shared click
        // listeners receive, since one listener instance serves every row.
        holder.image.setTag(Integer.valueOf(position));
    }
}
