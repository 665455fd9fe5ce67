/*
 * Main-thread task that hands the advertising ID fetched by GoogleAdIdThread to the thread's
 * bridge through callGoogleAidReceived.
 */
package com.galnotra.sdk;

class GoogleAdIdCallbackTask implements Runnable {
	final GoogleAdIdThread thread;
	final String adId;

	GoogleAdIdCallbackTask(GoogleAdIdThread googleAdIdThread, String id) {
		this.thread = googleAdIdThread;
		this.adId = id;
	}

	@Override
	public void run() {
		this.thread.bridge.callGoogleAidReceived(this.adId);
	}
}
