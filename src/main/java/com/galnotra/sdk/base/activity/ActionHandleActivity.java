/*
 * Runs one account action chosen by the launching intent's extras and then closes the activity
 * stack. onCreate reads the action id and an optional callback key, and builds a login strategy
 * from the intent's login type with this activity as its pre-login listener. For most listed ids
 * it shows a loading dialog and calls doAction; for id 4 it starts a re-authentication. onResult
 * dismisses the dialog, maps the error code, forwards the result under the callback key and closes
 * the activities. The pre-login callbacks close the activities only while the current action is 4.
 */
package com.galnotra.sdk.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.galnotra.sdk.ResourceUtil;
import com.galnotra.sdk.LoadingDialog;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyRegistry;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.Map;

@NotifyLifeCycle
public class ActionHandleActivity extends BaseActivity implements BaseLoginStrategy.ActionCallback,
        BaseLoginStrategy.PreLoginListener {
    /**
     * Created in onCreate from the intent's "action_type"; when creation returns null, onResult
     * reports failure at once.
     */
    private BaseLoginStrategy loginStrategy;
    private int actionId;
    private String callbackKey;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setBlankView(true);
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if (null != i) {
            actionId = i.getIntExtra("action_id", 0);
            if (i.hasExtra("action_callback_key")) {
                callbackKey = i.getStringExtra("action_callback_key");
            }
            loginStrategy = StrategyRegistry.createLoginStrategy(this,
                    (LoginType) i.getSerializableExtra("action_type"),
                    this);
            if (null == loginStrategy) {
                // callbackKey was read just above, so this early failure is still dispatched to
                // the caller before the activities close.
                onResult(false, -1, new Bundle());
                return;
            }
            Bundle args = i.getBundleExtra("action_bundle");
            if (null == args) {
                args = new Bundle();
            }
            // Ids 1–3 and 9–15 share the loading-dialog path and 4 goes to re-authentication. Any
            // other id fails at once, including 0, which is read when the "action_id" extra is
            // missing.
            switch (actionId) {
                case 1:
                case 2:
                case 3:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    if (null != loadingDialog && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    loadingDialog = new LoadingDialog(this, true);
                    // Picks the abroad or domestic string from isForeign; an empty result hides
                    // the message line instead of showing blank text.
                    String str = ResourceUtil.resolveStringResource(
                            SdkRuntime.getInstance().getContext(), SdkRuntime.getInstance().isForeign(), "lilith_sdk_abroad_connecting", "lilith_sdk_domestic_loading");
                    if (!TextUtils.isEmpty(str)) {
                        loadingDialog.setMessage(str);
                    } else {
                        loadingDialog.setMessageVisibility(View.GONE);
                    }
                    loadingDialog.show();

                    // This activity is passed as the ActionCallback, so the strategy's result
                    // comes back through onResult.
                    loginStrategy.doAction(actionId, args, this);
                    break;
                case 4:
                    int reauthId = i.getIntExtra("subaction_id", 0);
                    if (null != callbackKey) {
                        // startActionReAuth gets no callback from this activity, so the key
                        // travels inside args; this path ends through the pre-login callbacks
                        // below.
                        args.putString("action_callback_key", callbackKey);
                    }
                    loginStrategy.startActionReAuth(reauthId, args);
                    break;
                default:
                    // An unknown id reports a null extra, whereas a missing strategy reports an
                    // empty Bundle.
                    onResult(false, -1, null);
                    break;
            }
        } else {
            onResult(false, -1, null);
        }
    }

    @Override
    public void onResult(boolean success, int errCode, Bundle extra) {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Without a callback key nothing is dispatched, but the activities are still closed.
        if (!TextUtils.isEmpty(callbackKey)) {
            // Only two codes survive the mapping: 0 stays 0 and -20 becomes 6. Every other code is
            // sent as -1, e.g. errCode 5 arrives as -1. The success flag is passed through
            // unchanged.
            int code = -1;
            if (errCode == 0) {
                code = 0;
            } else if (errCode == -20) {
                code = 6;
            }
            SdkRuntime.getInstance().dispatchCallbackResult(callbackKey, success, code,
                    extra);
        }
        closeAllActivities();
    }

    @Override
    public void onPreLoginSuccess(int actionId, Map<String, String> args,
                                  BaseLoginStrategy loginStrategy) {
        // Pre-login results end the flow only for re-authentication (id 4); other actions finish
        // through onResult.
        if (this.actionId != 4) {
            return;
        }
        closeAllActivities();
    }

    @Override
    public void onPreLoginFailure(int actionId, Map<String, String> args,
                                  BaseLoginStrategy loginStrategy) {
        if (this.actionId != 4) {
            return;
        }
        closeAllActivities();
    }
}
