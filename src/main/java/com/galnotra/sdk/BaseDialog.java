/*
 * Dialog base that ties itself to the Activity it was built with and shows only while that
 * activity is not finishing. It routes every listener through wrappers so its own onShow,
 * onCancel, onDismiss and onKey run before any caller listener. With immersive enabled and
 * applyWindowFlags called before show, the window stays not focusable until onShow has copied the
 * activity's system UI visibility onto it and cleared the flag. show and dismiss log exceptions
 * from the platform instead of letting them propagate.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.galnotra.sdk.common.util.LogUtils;

import java.lang.ref.WeakReference;

public class BaseDialog extends Dialog implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener, DialogInterface.OnKeyListener,
        DialogInterface.OnShowListener {

    /**
     * Weak, so the dialog does not hold its context; getActivity returns null once the context is
     * collected or when it was not an Activity.
     */
    protected WeakReference<Context> contextRef;
    protected boolean backOnCancel = false;
    protected boolean immersive = false;

    public BaseDialog(Context context) {
        super(context);
        attachContext(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        attachContext(context);
    }

    protected BaseDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        attachContext(context);
    }

    protected void attachContext(Context c) {
        contextRef = new WeakReference<>(c);
        // Passing null still installs a wrapper, so the dialog's own handlers run even when no
        // caller listener is ever set.
        setOnCancelListener(null);
        setOnShowListener(null);
        setOnKeyListener(null);
        setOnDismissListener(null);
        // Runs during construction, while immersive is still false, so no flag is added here;
        // callers enable immersive and call applyWindowFlags again before show.
        applyWindowFlags();
    }

    public void setBackOnCancel(boolean enabled) {
        backOnCancel = enabled;
    }

    public void setImmersive(boolean enabled) {
        immersive = enabled;
    }

    public void applyWindowFlags() {
        if (immersive) {
            if (Build.VERSION.SDK_INT>=19) {
                Window w = getWindow();
                if (w != null) {
                    w.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
        }
    }

    @Override
    public void setOnShowListener(OnShowListener listener) {
        super.setOnShowListener(new ShowListenerWrapper(this, listener));
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        super.setOnCancelListener(new CancelListenerWrapper(this, listener));
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        super.setOnDismissListener(new DismissListenerWrapper(this, listener));
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        super.setOnKeyListener(new KeyListenerWrapper(this, listener));
    }

    @Override
    public void show() {
        if (isShowing()) {return; }
        Activity activity = getActivity();
        // A non-Activity context or a finishing activity makes show a no-op.
        if (activity != null && !activity.isFinishing()) {
            try {
                super.show();
            } catch (Exception e) {
                LogUtils.w(TAG, "warning:", e);
            }
        }
    }

    @Override
    public void dismiss() {
        if (!isShowing()) {return; }
        try {
            super.dismiss();
        } catch (Exception e) {
            LogUtils.w(TAG, "warning:", e);
        }
    }

    public Activity getActivity() {
        if (contextRef == null) {return null; }
        Context c = contextRef.get();
        if (c instanceof Activity) {
            return (Activity) c;
        }
        return null;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (immersive) {
            if (Build.VERSION.SDK_INT>=19) {
                Window w = getWindow();
                if (w == null) {return; }
                Activity activity = getActivity();
                if (activity != null) {
                    try {
                        // Copies the host window's system UI visibility onto the dialog's decor
                        // view before the not-focusable flag is cleared below.
                        w.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
                    } catch (NullPointerException nex) {
                        nex.printStackTrace();
                    }

                }
                w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Activity activity = getActivity();
        // With backOnCancel set, cancelling the dialog, for example with the back key, also runs
        // the activity's back handling.
        if (backOnCancel && activity != null) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning false leaves the key unconsumed; KeyListenerWrapper drops this value anyway
        // and lets the caller's listener decide.
        return false;
    }

    private static final String TAG = "BaseDialog";
}
