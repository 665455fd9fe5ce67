/*
 * Rebuilds the game-process setup by calling initMainProcess with the SDK's context.
 */
package com.galnotra.sdk;

/**
 * Sets the game process up again after releaseMainProcess: receivers, customer service and the
 * binding, which starts a new SDK process.
 */
class RestartTask implements Runnable {
	final LilithSDK sdk;

	RestartTask(LilithSDK object) {
		sdk = object;
	}

	@Override
	public void run() {
		// Without a context there is nothing to rebuild, so the task does nothing.
		if (sdk.getContext() != null) {
			sdk.initMainProcess(sdk.getContext());
		}
	}
}
