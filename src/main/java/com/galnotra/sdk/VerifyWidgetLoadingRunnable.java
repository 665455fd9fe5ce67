/*
 * Redraws the acquire button text from the countdown handler. The first part is a string formatted
 * with the remaining seconds, in the black content color; a fixed loading string follows in the
 * blue content color. Both parts go into a SpanStringBuilder and are set on the button as
 * spannable text, so both colors are kept.
 */
package com.galnotra.sdk;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.galnotra.sdk.abroad.widget.VerifyWidget;

public class VerifyWidgetLoadingRunnable implements Runnable {

    final VerifyWidget.CountdownHandler countdown;

    public VerifyWidgetLoadingRunnable(VerifyWidget.CountdownHandler
                                               countdown) {
        this.countdown = countdown;
    }

    @Override
    public void run() {
        SpanStringBuilder ssb = new SpanStringBuilder();
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps each color from spreading onto text added at its edges,
        // so the second part does not pick up the black span.
        ssb.appendWithSpan(
                countdown.widget.getContext().getString(
                        R.string
                                .lilith_sdk_abroad_widget_verify_loading_unit,
                        countdown.getRemainingSeconds()),
                new ForegroundColorSpan(
                        countdown.widget.getContext().getResources
                                ().getColor(R.color
                                .lilith_sdk_font_content_black)),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.appendWithSpan(countdown.widget.getContext().getString(
                R.string
                        .lilith_sdk_abroad_widget_verify_loading),
                new ForegroundColorSpan(
                        countdown.widget.getContext().getResources
                                ().getColor(R.color
                                .lilith_sdk_font_content_blue)),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        VerifyWidget.getAcquireButton(countdown.widget).setText(ssb,
                TextView.BufferType.SPANNABLE);
    }
}
