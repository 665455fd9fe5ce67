/*
 * Runs on a timer until an OAID has been sent to Adjust. While the reporter has no OAID, each run
 * loads it from the "lilith_oaid" preferences, using "" as the default. A later run that finds a
 * non-empty value adds it as an Adjust session callback parameter and cancels the timer. Sending
 * therefore takes at least two runs.
 */
package com.galnotra.sdk;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.galnotra.sdk.base.report.adjust.AdjustReporter;

import java.util.Timer;
import java.util.TimerTask;

public class OaidTimerTask extends TimerTask {

	final AdjustReporter reporter;
	final Application application;
	final Timer timer;

	public OaidTimerTask(AdjustReporter reporter, Application application, Timer timer) {
		this.reporter = reporter;
		this.application = application;
		this.timer = timer;
	}

	@Override
	public void run() {
		// If the stored value is empty, this branch repeats on every run and the timer is never
		// cancelled.
		if (AdjustReporter.getOaid(reporter) == null || "".equals(AdjustReporter.getOaid(reporter))) {
			SharedPreferences sp = application.getSharedPreferences("lilith_oaid", 0);
			AdjustReporter.setOaid(reporter, sp.getString("oaid", ""));
		} else {
			Adjust.addSessionCallbackParameter("oaid", AdjustReporter.getOaid(reporter));
			Log.d("adjustreport","timerTaskForOAID=="+ AdjustReporter.getOaid(reporter));
			timer.cancel();
		}
	}
}
