/*
 * Runs a background HandlerThread and keeps EventSequenceDetectors keyed by long ids. onCreate
 * must run before onInputEvent, because it creates the handler and registers the one detector,
 * under key 1. That detector keeps at most 16 events and expires each one after 20 seconds.
 */
package com.galnotra.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.view.InputEvent;

import java.util.HashMap;
import java.util.Map;

public class InputEventRecorder implements Lifecycle {
	public static final long DEFAULT_KEY = 1L;

	private HandlerThread thread;
	private Handler handler;
	private final Map<Long, EventSequenceDetector> recorders = new HashMap<>();

	@Override
	public void onCreate() {
		thread = new HandlerThread("lilith_sdk_event_recorder");
		thread.start();
		handler = new Handler(thread.getLooper());
		this.recorders.put(1L, new EventSequenceDetector<>(new KeySequence(new int[] { 24, 25, 24, 25, 24, 24, 25, 25 }),
				handler, 20000L, 16));
	}

	@Override
	public void onDestroy() {
		// If onDestroy runs before onCreate, thread is still null and there is nothing to quit.
		if (null != thread)
			thread.quit();
	}

	public boolean onInputEvent(long key, InputEvent event, Object ext) {
		EventSequenceDetector detector = this.recorders.get(key);
		// An unknown key means no detector, so the event never counts as a match.
		if (detector == null) {
			return false;
		}

		return detector.onEvent(event, ext);
	}
}
