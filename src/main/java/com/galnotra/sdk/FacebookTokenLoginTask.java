/*
 * Runnable that loads a bitmap by the given token string for the strategy's activity. It passes
 * the result to the strategy's shareBitmap, the same share path FacebookResultTask uses.
 */
package com.galnotra.sdk;

import android.graphics.Bitmap;

import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy;

public class FacebookTokenLoginTask implements Runnable
{
    final FacebookLoginStrategy strategy;
    final String token;

    public FacebookTokenLoginTask(FacebookLoginStrategy s, String t)
    {
        strategy = s;
        token = t;
    }

    @Override
    public void run()
    {
        Bitmap bitmap = BitmapFileSaver.loadBitmap(token, strategy.getActivity());
        FacebookLoginStrategy.shareBitmap(strategy, bitmap);
    }
}
