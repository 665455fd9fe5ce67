/*
 * Delayed task that removes one event pair from the detector's queue when its timeout ends. It
 * finds nothing if a match already cleared the queue.
 */
package com.galnotra.sdk;

import android.util.Pair;

class ExpiredEventRemover implements Runnable {
	final EventSequenceDetector detector;
	final Pair pair;

	ExpiredEventRemover(EventSequenceDetector detector, Pair pair) {
		this.detector = detector;
		this.pair = pair;
	}

	@Override
	public void run() {
		this.detector.queue.remove(this.pair);
	}
}
