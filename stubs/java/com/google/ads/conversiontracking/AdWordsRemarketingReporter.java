/* Stand-in for the AdWords remarketing reporter (see AdWordsConversionReporter). */
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.Map;

public class AdWordsRemarketingReporter {
    /**
     * Only records a text line, with the map written out by its toString; the real SDK sends the
     * remarketing hit to Google's ad service.
     */
    public static void reportWithConversionId(Context context, String conversionId, Map<String, Object> customParameters) {
        AdWordsConversionReporter.record("remarketing " + conversionId + " " + customParameters);
    }
}
