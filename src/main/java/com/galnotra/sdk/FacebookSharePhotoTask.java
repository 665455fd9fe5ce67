/*
 * Runnable that wraps one bitmap in a photo share, shows it through a share dialog built by the
 * strategy, then recycles the bitmap.
 */
package com.galnotra.sdk;

import android.graphics.Bitmap;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy;

public class FacebookSharePhotoTask implements Runnable
{
    final Bitmap bitmap;
    final FacebookLoginStrategy strategy;

    public FacebookSharePhotoTask(FacebookLoginStrategy strategy, Bitmap bitmap)
    {
        this.strategy = strategy;
        this.bitmap = bitmap;
    }

    @Override
    public void run()
    {
        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
        FacebookLoginStrategy.buildShareDialog(strategy).show(content);
        // Recycling frees the bitmap's pixels, so the bitmap must not be used by anything after
        // this task runs.
        bitmap.recycle();
    }
}
