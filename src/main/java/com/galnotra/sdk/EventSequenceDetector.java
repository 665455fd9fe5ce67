package com.galnotra.sdk;

import android.os.Handler;
import android.util.Pair;
import android.view.InputEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Keeps a bounded and expiring window of recent events, and reports true once the matcher accepts
 * that window.
 */
public class EventSequenceDetector<T extends InputEvent, S extends Object> implements Lifecycle {
	protected KeySequenceMatcher<T, S> matcher;
	protected Handler handler;
	protected long timeoutMs;
	protected Queue<Pair<T, S>> queue;

	public EventSequenceDetector(KeySequenceMatcher<T, S> matcher, Handler handler, long timeoutMs, int elementCount) {
		this.matcher = matcher;
		this.handler = handler;
		this.timeoutMs = timeoutMs;
		// When the queue is full, offer drops the new event rather than an old one, so with expiry
		// a full window can only move on as old entries expire; without expiry onEvent drops the
		// oldest entry to make room.
		this.queue = new LinkedBlockingQueue<>(elementCount);
	}

	public boolean onEvent(T event, S ext) {
		if ((this.matcher == null) || (!this.matcher.hasSequence())) {
			return false;
		}

		// A timeout needs a handler to remove expired events. A timeout of 0 or less disables
		// expiry.
		if ((this.timeoutMs > 0L) && (this.handler == null)) {
			return false;
		}

		Pair pair = new Pair(event, ext);
		if (!this.queue.offer(pair) && (this.timeoutMs <= 0L)) {
			// without expiry nothing else frees the window, so drop the oldest event
			this.queue.poll();
			this.queue.offer(pair);
		}
		if (this.timeoutMs > 0L) {
			// drop the event from the queue once it is older than the timeout
			this.handler.postDelayed(new ExpiredEventRemover(this, pair), this.timeoutMs);
		}

		// The matcher receives a snapshot, because expiry tasks remove entries from the queue on
		// another thread.
		List list = new ArrayList();
		list.addAll(this.queue);
		if (this.matcher.matches(list)) {
			// After a match the window is cleared, so the same keys cannot trigger twice. Removal
			// tasks that are still pending then find nothing.
			this.queue.clear();
			return true;
		}

		return false;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}
}
