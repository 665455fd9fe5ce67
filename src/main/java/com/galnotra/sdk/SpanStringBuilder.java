/*
 * A SpannableStringBuilder whose three-argument append goes through appendWithSpan, which spans
 * exactly the newly appended text.
 */
package com.galnotra.sdk;

import android.text.SpannableStringBuilder;

public class SpanStringBuilder extends SpannableStringBuilder {

    @Override
    public SpannableStringBuilder append(CharSequence text, Object what, int flags) {
        return appendWithSpan(text, what, flags);
    }

    public SpanStringBuilder appendWithSpan(CharSequence text, Object what, int flags) {
        // start is read before appending. Appending "abc" at length 5 spans the range 5 to 8.
        int start = length();
        append(text);
        setSpan(what, start, length(), flags);
        return this;
    }

}
