/*
 * Posted to the main thread by DiagnoseThread, it shows a short toast with the success or failure
 * text, chosen by abroad; nothing is shown once the weakly held context is gone.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.widget.Toast;

class DiagnoseResultRunnable implements Runnable {

	final DiagnoseThread thread;
	final boolean success;

	DiagnoseResultRunnable(DiagnoseThread thread, boolean success) {
		this.thread = thread;
		this.success = success;
	}

	@Override
	public void run() {
		Context context = thread.owner.getContext();
		if (context != null) {
			ToastHelper.makeText(
					context,
					success ? ResourceUtil.resolveStringResource(context,
							thread.owner.abroad,
							"lilith_sdk_abroad_diagnose_success",
							"lilith_sdk_domestic_diagnose_success")
							: ResourceUtil.resolveStringResource(context,
									thread.owner.abroad,
									"lilith_sdk_abroad_diagnose_fail",
									"lilith_sdk_domestic_diagnose_fail"),
					Toast.LENGTH_SHORT).show();
		}
	}

}
