/*
 * Shows a received extension emotion image described by extContent: package_id and img_path
 * identify a bundled item in EmotionManager, and img_url is a remote fallback. A bundled GIF is
 * loaded by Glide from the app's assets at a fixed 146 dp square. A bundled still image is decoded
 * by the emotion item itself, falling back to the remote big image if decoding yields null. When
 * no bundled item is found, the remote thumbnail loads, or the placeholder icon when no URL is
 * given.
 */
package sh.lilith.lilithchat.im.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.lib.emotion.EmotionItem;
import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.lib.util.CommonUtil;
import sh.lilith.lilithchat.lib.util.GlideImageHelper;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class ContactCardReceivedItem extends ReceivedCommonItem {
    @Override
    protected void bindContent(View convertView, CommonHolder holder_) {
        bindContent(convertView, (ExtEmotionHolder) holder_);
    }

    @Override
    protected CommonHolder createHolder() {
        return newHolder();
    }

    public ContactCardReceivedItem(ChatContext context, ChatMessage message) {
        super(context, message, MessageType.RECEIVED_EXT_EMOTION_MESSAGE);
    }

    protected ExtEmotionHolder newHolder() {
        return new ExtEmotionHolder();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_common_inner_ext_emotion;
    }

    protected void bindContent(View convertView, ExtEmotionHolder holder_) {
        holder_.image = (ImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_content_image);
    }

    @Override
    public void bindViewHolder(ViewHolder holder_) {
        super.bindViewHolder(holder_);
        ExtEmotionHolder holder = (ExtEmotionHolder) holder_;

        ChatMessage msg = getMessage();
        if (msg.hasExtContent()) {
            JSONObject extra = msg.extContent;
            // A missing package_id reads as 0 and a missing img_path as null; either fails the
            // bundled-item check below.
            int packageId = extra.optInt("package_id", 0);
            String imgPath = extra.optString("img_path", null);
            EmotionItem emotionItem = EmotionManager.getInstance().getItemByPath(packageId, imgPath);

            if (imgPath != null && packageId > 0 && emotionItem != null) {
                String url = "file:///android_asset/" + emotionItem.getPack().getBasePath() + imgPath;
                if (emotionItem.getPath().endsWith(".gif")) {
                    Context context = holder.image.getContext();
                    // 146 dp is converted to pixels for this screen's density and used for both
                    // sides of the decoded GIF; DATA disk caching keeps the source bytes rather
                    // than resized frames.
                    int size = CommonUtil.dpToPx(context, 146.0F);
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .override(size, size);
                    Glide.with(context).load(url).apply(options).into(holder.image);
                } else {
                    // 240 is passed to EmotionItem.loadBitmap unchanged; a null result falls
                    // through to the remote big-image load.
                    Bitmap bitmap = emotionItem.loadBitmap(getContext(), 240);
                    if (bitmap != null) {
                        holder.image.setImageBitmap(bitmap);
                    } else {
                        String imgUrl = extra.optString("img_url", null);
                        if (imgUrl != null) {
                            GlideImageHelper.loadBigImage(holder.image, imgUrl, R.drawable.lilithchat_sdk_icon_imageviewer_light, true);
                        }
                    }
                }
            } else if (emotionItem == null) {
                String imgUrl = extra.optString("img_url", null);
                if (imgUrl != null) {
                    GlideImageHelper.loadThumbnail(holder.image, imgUrl, R.drawable.lilithchat_sdk_icon_imageviewer_light, true);
                } else {
                    holder.image.setImageResource(R.drawable.lilithchat_sdk_icon_imageviewer_light);
                }
            }
        }
    }

    protected static class ExtEmotionHolder extends CommonHolder {
        ImageView image;
    }
}
