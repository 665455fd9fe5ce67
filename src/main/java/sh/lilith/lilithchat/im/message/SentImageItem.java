/*
 * Shows a sent image whose local path or URL is the message content. A GIF gets a size taken from
 * the image and passed through scaleImageSize with a 120 dp bound; other images get back the
 * layout's original size, saved when the views were found. Taps go to the chat context's shared
 * image listener, and bindPosition tags the image with its list position.
 */
package sh.lilith.lilithchat.im.message;

import android.view.View;
import android.view.ViewGroup;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.lib.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.ui.FixedSideImageView;
import sh.lilith.lilithchat.lib.util.CommonUtil;
import sh.lilith.lilithchat.lib.util.GlideImageHelper;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class SentImageItem extends SentOuterCommonItem {
    public SentImageItem(ChatContext context, ChatMessage message) {
        super(context, message, MessageType.SENT_IMAGE_MESSAGE);
    }

    protected ImageHolder newHolder() {
        return new ImageHolder();
    }

    @Override
    protected int getInnerLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_sent_inner_image;
    }

    @Override
    protected void findViews(View parent, OuterCommonHolder holder) {
        bindHolder(parent, (ImageHolder) holder);
    }

    @Override
    protected OuterCommonHolder createHolder() {
        return newHolder();
    }

    protected void bindHolder(View parent, ImageHolder holder) {
        holder.image = (FixedSideImageView) parent.findViewById(R.id.lilithchat_sdk_iv_content_image);
        // The layout's original size is saved once because GIF binds overwrite the layout params.
        // Putting these values back for a non-GIF bind undoes a GIF size left on a reused view.
        holder.defaultWidth = holder.image.getLayoutParams().width;
        holder.defaultHeight = holder.image.getLayoutParams().height;
        holder.image.setOnClickListener(getChatContext().getImageClickListener());
    }

    @Override
    public void bindViewHolder(ViewHolder viewHolder) {
        super.bindViewHolder(viewHolder);
        ImageHolder imageHolder = (ImageHolder) viewHolder;
        String path = getMessage().content;
        // The match is a case-insensitive substring, so "IMG.GIF" and "a.gif?x=1" are both treated
        // as GIFs.
        boolean isGifImage = path.toLowerCase().contains(".gif");
        if (isGifImage) {
            ImageSize imageSize = CommonUtil.getImageSize(path);
            imageSize = CommonUtil.scaleImageSize(imageSize,  CommonUtil .dpToPx(getContext(), 120f));
            ViewGroup.LayoutParams layoutParams = imageHolder.image.getLayoutParams();
            layoutParams.width = imageSize.width;
            layoutParams.height = imageSize.height;
        } else {
            ViewGroup.LayoutParams layoutParams = imageHolder.image.getLayoutParams();
            layoutParams.width = imageHolder.defaultWidth;
            layoutParams.height = imageHolder.defaultHeight;
        }
        // The mask is applied to every non-GIF image and turned off for GIFs.
        imageHolder.image.setShouldApplyMask(!isGifImage);
        // The last argument is true only for paths starting with "http", so a local file path is
        // loaded with it false.
        GlideImageHelper.loadBigImage(imageHolder.image, path,
                R.drawable.lilithchat_sdk_icon_imageviewer_light, path.startsWith("http"));
    }

    @Override
    public void bindPosition(ViewHolder holder, int position) {
        super.bindPosition(holder, position);
        ((ImageHolder) holder).image.setTag(position);
    }

    protected static class ImageHolder extends OuterCommonHolder {
        FixedSideImageView image;
        int defaultWidth;
        int defaultHeight;
    }
}
