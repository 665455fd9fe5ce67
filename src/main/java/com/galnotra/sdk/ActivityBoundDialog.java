/*
 * NetworkDiagnoseDialog whose diagnose step sends the report through the runtime singleton's
 * DiagnoseReporter and returns whatever sendDiagnose returns; the BaseActivity given to the
 * constructor is kept in the activity field.
 */
package com.galnotra.sdk;

import android.content.Context;

import com.galnotra.sdk.base.BaseActivity;

public class ActivityBoundDialog extends NetworkDiagnoseDialog {

    final BaseActivity activity;

    public ActivityBoundDialog(BaseActivity activity, Context context, boolean showWaiting) {
        super(context, showWaiting);
        this.activity = activity;
    }

    @Override
    protected boolean runDiagnose() {
        DiagnoseReporter diagnoser = SdkRuntime.getInstance().getDiagnoser();
        return diagnoser.sendDiagnose();
    }
}
