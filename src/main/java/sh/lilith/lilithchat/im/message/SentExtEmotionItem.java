/*
 * Shows a sent emotion from an extended pack and picks one of three sources: an animated GIF read
 * from the app's assets through Glide, a bitmap decoded locally, or an image downloaded from a
 * URL. package_id and img_path in extContent locate the item through EmotionManager. When the item
 * is found, its asset path is built from the pack's base path; when it is not, img_url is loaded
 * as a thumbnail, or the placeholder is shown if there is no URL.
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

public class SentExtEmotionItem extends SentOuterCommonItem {
    public SentExtEmotionItem(ChatContext context, ChatMessage message) {
        super(context, message, MessageType.SENT_EXT_EMOTION_MESSAGE);
    }

    protected ExtEmotionHolder newHolder() {
        return new ExtEmotionHolder();
    }

    @Override
    protected int getInnerLayoutId() {
        return R.layout.lilithchat_sdk_conversation_msg_common_inner_ext_emotion;
    }

    @Override
    protected void findViews(View parent, OuterCommonHolder holder) {
        bindHolder(parent, (ExtEmotionHolder) holder);
    }

    @Override
    protected OuterCommonHolder createHolder() {
        return newHolder();
    }

    protected void bindHolder(View parent, ExtEmotionHolder holder) {
        holder.contentImage = (ImageView) parent.findViewById(R.id.lilithchat_sdk_iv_content_image);
    }

    @Override
    public void bindViewHolder(ViewHolder viewHolder) {
        super.bindViewHolder(viewHolder);
        ExtEmotionHolder emotionHolder = (ExtEmotionHolder) viewHolder;
        ChatMessage msg = getMessage();
        if (msg.isValid()) {
            JSONObject parameters = msg.extContent;
            // package_id defaults to 0 and img_path to null. The asset branch below needs both a
            // positive package id and a non-null path, besides a found item.
            int packageId = parameters.optInt("package_id", 0);
            String path = parameters.optString("img_path", null);
            EmotionItem item = EmotionManager.getInstance().getItemByPath(packageId, path);
            if (path != null && packageId > 0 && item != null) {
                String imagePath = "file:///android_asset/" + item.getPack().getBasePath() + path;
                // GIF detection checks the item's own path, not the img_path from the message.
                if (item.getPath().endsWith(".gif")) {
                    Context context = emotionHolder.contentImage.getContext();
                    int size = CommonUtil.dpToPx(context, 146f);
                    // DiskCacheStrategy.DATA caches the source bytes, and override decodes the GIF
                    // to a square of 146 dp on each side.
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .override(size, size);
                    Glide.with(context).load(imagePath).apply(options).into(emotionHolder.contentImage);
                } else {
                    int size = 80 * 3;
                    Bitmap bitmap = item.loadBitmap(getContext(), size);
                    // The remote img_url is used only when local decoding returns null, and then
                    // through loadBigImage rather than the thumbnail loader used below.
                    if (bitmap != null) {
                        emotionHolder.contentImage.setImageBitmap(bitmap);
                    } else {
                        String imgUrl = parameters.optString("img_url", null);
                        if (imgUrl != null) {
                            GlideImageHelper.loadBigImage(emotionHolder.contentImage, imgUrl,
                                    R.drawable.lilithchat_sdk_icon_imageviewer_light, true);
                        }
                    }
                }
            } else if (item == null){
                String imgUrl = parameters.optString("img_url", null);
                if (imgUrl != null) {
                    GlideImageHelper.loadThumbnail(emotionHolder.contentImage, imgUrl,
                            R.drawable.lilithchat_sdk_icon_imageviewer_light, true);
                } else {
                    emotionHolder.contentImage.setImageResource(R.drawable.lilithchat_sdk_icon_imageviewer_light);
                }
            }
        }
    }

    protected static class ExtEmotionHolder extends OuterCommonHolder {
        ImageView contentImage;
    }
}
