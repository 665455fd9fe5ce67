/* Stand-in for the AdWords automated usage reporter (see AdWordsConversionReporter). */
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsAutomatedUsageReporter {
    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
        AdWordsConversionReporter.record("usage " + conversionId);
    }
}
