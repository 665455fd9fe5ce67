/*
 * Executor task queued by FacebookActivityHandler for request code 1001. It extracts a bitmap from
 * the returned intent using the strategy's activity, then hands it to the strategy's shareBitmap.
 */
package com.galnotra.sdk;

import android.content.Intent;
import android.graphics.Bitmap;

import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy;

class FacebookResultTask implements Runnable
{
    final Intent intent;
    final FacebookActivityHandler owner;

    FacebookResultTask(FacebookActivityHandler o, Intent i)
    {
        owner = o;
        intent = i;
    }

    @Override
    public void run()
    {
        Bitmap value = BitmapFileSaver.extractBitmap(owner.strategy.getActivity(), intent);
        FacebookLoginStrategy.shareBitmap(owner.strategy, value);
    }
}
