/*
 * Runnable posted by Observer2.update. It later runs updateInternal on the handler's thread with
 * the saved list and data.
 */
package com.galnotra.sdk;

class ObserverUpdateTask implements Runnable {
	final Observer2 observer;
	final ObserverList registry;
	final Object data;

	ObserverUpdateTask(Observer2 r, ObserverList observers, Object args) {
		registry = observers;
		observer = r;
		data = args;
	}

	public void run() {
		observer.updateInternal(registry, data);
	}
}
