/*
 * A Thread whose run only calls releaseMainProcess on the SDK it was given.
 */
package com.galnotra.sdk;

/**
 * Runs when the game process shuts down: unregisters the SDK's receivers and unbinds its service.
 */
class ShutdownHook extends Thread {
	final LilithSDK sdk;

	ShutdownHook(LilithSDK object) {
		sdk = object;
	}

	@Override
	public void run() {
		sdk.releaseMainProcess();
	}
}
