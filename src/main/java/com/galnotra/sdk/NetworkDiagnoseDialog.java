/*
 * Shows a confirm/cancel dialog that offers a network diagnosis and runs the check on a background
 * thread. The static state is shared by every instance, both button listeners, the cancel listener
 * and DiagnoseThread: 0 idle, 1 showing, 2 running. show() opens the dialog only when idle.
 * Confirm dismisses it and calls startDiagnose, which shows a start toast and launches a
 * DiagnoseThread; that thread calls runDiagnose and posts the result toast to the main thread. The
 * abroad flag picks one of two resource names for each string.
 */
package com.galnotra.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.galnotra.sdk.common.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class NetworkDiagnoseDialog {

	private final static int STATE_IDLE = 0;
	private final static int STATE_SHOWING = 1;
	private final static int STATE_RUNNING = 2;

	/**
	 * Static, so while one instance is showing or a diagnosis is running, show() on any instance
	 * does nothing.
	 */
	static int state;

	private Dialog dialog;
	private WeakReference<Context> contextRef = null;
	boolean abroad = true;

	public NetworkDiagnoseDialog(Context context, boolean abroad) {
		// Only the application context is kept, and weakly; the context passed in is used directly
		// only while the dialog is built, so getContext can later return null.
		contextRef = new WeakReference<Context>(context.getApplicationContext());
		this.abroad = abroad;
		String content = ResourceUtil.resolveStringResource(context, abroad,
				"lilith_sdk_abroad_diagnose_dialog_content",
				"lilith_sdk_domestic_diagnose_dialog_content");
		// Locale.ENGLISH keeps the %d digits ASCII; the message gets " SDK" appended, followed by
		// the version name and the version code in parentheses.
		content = String.format(Locale.ENGLISH, "%s SDK%s(%d)",
				content, AppUtils.getSDKVersionName(context),
				AppUtils.getSDKVersionCode(context));
		String strBtnConfirm = ResourceUtil.resolveStringResource(context,
				abroad, "lilith_sdk_abroad_common_confirm",
				"lilith_sdk_domestic_quit_confirm");
		String strBtnCancel = ResourceUtil.resolveStringResource(context,
				abroad, "lilith_sdk_abroad_common_cancel",
				"lilith_sdk_domestic_quit_cancel");

		dialog = ResourceUtil.createAlertDialogBuilder(context)
				.setCancelable(true).setMessage(content)
				.setPositiveButton(strBtnConfirm, new ConfirmClickListener(this))
				.setNegativeButton(strBtnCancel, new CancelClickListener(this))
				.create();

		ResourceUtil.addShowListener(dialog, null);
		// Back or an outside tap closes the dialog without a button; the state goes back to idle
		// so the dialog can be shown again.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (state == STATE_SHOWING) {
					state = STATE_IDLE;
				}
			}
		});
	}

	final void startDiagnose() {
		// A confirm pressed while a diagnosis is running is ignored, with no toast and no new
		// thread.
		if (state == STATE_RUNNING) {
			return;
		}
		Context context = getContext();
		if (context != null) {
			ToastHelper.makeText(
					context,
					ResourceUtil.resolveStringResource(context, abroad,
							"lilith_sdk_abroad_diagnose_start",
							"lilith_sdk_domestic_diagnose_start"),
					Toast.LENGTH_SHORT).show();
		}

		new DiagnoseThread(this).start();

	}

	public void show() {
		// When state is showing or running, the call does nothing.
		if (state == STATE_IDLE) {
			dialog.show();
			state = STATE_SHOWING;
		}
	}

	final Context getContext() {
		if (contextRef == null) {
			return null;
		}
		return contextRef.get();
	}

	/**
	 * Returns false here, so the result toast reports failure; because it is protected, a subclass
	 * can supply the actual check.
	 */
	protected boolean runDiagnose() {
		return false;
	}

}
