/*
 * Runs the diagnosis off the main thread and sets state to running, then resets it to idle in
 * finally even if runDiagnose throws, in which case no result is posted.
 */
package com.galnotra.sdk;

import android.os.Handler;
import android.os.Looper;

class DiagnoseThread extends Thread {

	final NetworkDiagnoseDialog owner;

	DiagnoseThread(NetworkDiagnoseDialog owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// running
		NetworkDiagnoseDialog.state = 2;
		try {
			final boolean result = owner.runDiagnose();
			new Handler(Looper.getMainLooper()).post(new DiagnoseResultRunnable(
					this, result));
		} finally {
			// back to idle
			NetworkDiagnoseDialog.state = 0;
		}
	}

}
