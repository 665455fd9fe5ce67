/*
 * Polls on a timer for Adjust attribution so that the advertising id can be captured. Once
 * attribution exists, a missing or empty adid is filled from it. A non-null adid is then reported
 * to LogManager as an extra id, and the reporter's timer is cancelled.
 */
package com.galnotra.sdk;

import com.adjust.sdk.Adjust;
import com.galnotra.sdk.base.report.adjust.AdjustReporter;
import com.galnotra.sdk.logger.LogManager;

import java.util.TimerTask;

public class AdjustAttributionTimerTask extends TimerTask {

	final AdjustReporter reporter;
	long startTime = System.currentTimeMillis();

	public AdjustAttributionTimerTask(AdjustReporter reporter) {
		this.reporter = reporter;
	}

	@Override
	public void run() {
		if (Adjust.getAttribution() != null) {
			if ((AdjustReporter.getAdid(reporter) == null) || AdjustReporter.getAdid(reporter).isEmpty()) {
				AdjustReporter.setAdid(reporter, Adjust.getAttribution().adid);
			}
			if (AdjustReporter.getAdid(reporter)!=null) {
				LogManager.getInstance().reportExtraId(AdjustReporter.getAdid(reporter));
				AdjustReporter.getTimer(reporter).cancel();
			}
		} else {
			// startTime is taken when the task is built, so polling stops after 60000 ms without
			// any attribution, whether or not an adid was found.
			if (System.currentTimeMillis() - startTime > 1 * 60 * 1000) {
				AdjustReporter.getTimer(reporter).cancel();
			}
		}
	}
}
