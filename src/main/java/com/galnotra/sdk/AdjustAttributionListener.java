/*
 * Receives each Adjust attribution change and stores the attribution's adid into the given
 * AdjustReporter through AdjustReporter.setAdid, replacing any earlier value.
 */
package com.galnotra.sdk;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.OnAttributionChangedListener;
import com.galnotra.sdk.base.report.adjust.AdjustReporter;

public class AdjustAttributionListener implements OnAttributionChangedListener {

	final AdjustReporter reporter;

	public AdjustAttributionListener(AdjustReporter reporter) {
		this.reporter = reporter;
	}

	@Override
	public void onAttributionChanged(AdjustAttribution attribution) {
		AdjustReporter.setAdid(reporter, attribution.adid);
	}
}
