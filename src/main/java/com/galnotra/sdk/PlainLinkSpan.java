package com.galnotra.sdk;

import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 用于标识单纯的超链接Span，仅使用样式（颜色等)区分文本而已，
 * 点击时不做任何处理。
 *
 */
public class PlainLinkSpan extends ClickableSpan {
    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // Uses the paint's link color and removes the underline, so the span is colored only.
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }

    /**
     * Clicks are ignored on purpose, so the span is styling only.
     */
    @Override
    public void onClick(@NonNull View widget) {
        // NOOP
    }
}
