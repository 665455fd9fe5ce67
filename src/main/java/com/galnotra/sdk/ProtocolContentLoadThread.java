/*
 * Loads the protocol screen's text and logo off the main thread and passes both to
 * ProtocolContentRunnable on the main looper. Each piece comes from an override asset first;
 * otherwise it comes from a bundled resource picked by SdkRuntime flags.
 */
package com.galnotra.sdk;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galnotra.sdk.abroad.activity.ProtocolActivity;

public class ProtocolContentLoadThread extends Thread {

    final ProtocolActivity activity;

    public ProtocolContentLoadThread(ProtocolActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // An override file, when present, takes the place of the bundled text and logo
        String content = AssetCopier.readText(activity,
                "lilith_sdk_override_protocol_content.txt");
        // Empty or null text falls back to a bundled raw file. With the first flag set,
        // isShowProtocolEn chooses between the English file and the default one; without the first
        // flag, a third raw file is used.
        if (TextUtils.isEmpty(content)) {
            if (SdkRuntime.getInstance().isShowLilith()) {
                if (SdkRuntime.getInstance().isShowProtocolEn()) {
                    content = AssetCopier.readRawText(activity,
                            R.raw.lilith_sdk_abroad_en_protocol);
                } else {
                    content = AssetCopier.readRawText(activity,
                            R.raw.lilith_sdk_abroad_protocol);
                }
            } else {
                content = AssetCopier.readRawText(activity,
                        R.raw.lilith_sdk_abroad_banana_protocol);
            }
        }
        Drawable logo = AssetCopier.loadDrawable(activity,
                "lilith_sdk_override_protocol_logo.png",
                480);
        // A null result selects the bundled logo, chosen by the same first flag as the text.
        if (logo == null) {
            if (SdkRuntime.getInstance().isShowLilith()) {
                logo = activity.getResources().getDrawable(
                        R.drawable.lilith_sdk_abroad_logo_title);
            } else {
                logo = activity.getResources().getDrawable(
                        R.drawable.lilith_sdk_abroad_banana_logo_title);
            }
        }

        // Views may only be touched on the main thread, so the results are posted there instead of
        // being applied here.
        new Handler(Looper.getMainLooper()).post(
                new ProtocolContentRunnable(this, content, logo));
    }
}
