/*
 * Stand-in for Google's AdWords Conversion Tracking SDK (a standalone jar, on no Maven registry). It is not
 * the ad service: conversions, remarketing hits and referrers are recorded in memory as text lines
 * ("conversion id label value currency repeatable"), which is what the service would receive.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class AdWordsConversionReporter {
    public static final List<String> sent = new ArrayList<>();

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
                                              boolean isRepeatable) {
        reportWithConversionId(context, conversionId, label, value, null, isRepeatable);
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
                                              String currencyCode, boolean isRepeatable) {
        record("conversion " + conversionId + " " + label + " " + value + " " + currencyCode + " " + isRepeatable);
    }

    public static boolean registerReferrer(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        record("referrer " + uri);
        return true;
    }

    static void record(String line) {
        synchronized (sent) {
            sent.add(line);
        }
    }
}
