/*
 * Builds a screen with one row per third-party channel that has a login strategy. A tap either
 * links that account to the current guest user or switches to the game account bound to it. The
 * outcome arrives through the two observers registered in onCreate. They call back into the static
 * ...For helpers, which clear the busy flag, send a result broadcast, close the screen, show the
 * bound-elsewhere dialog or flash a message. The busy flag allows one action at a time and stays
 * set until a helper clears it, while pendingLogins keeps the third-party results of link
 * attempts, keyed by channel, for the callbacks to reuse.
 */
package com.galnotra.sdk.special.uiless;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotra.sdk.AccountObserver;
import com.galnotra.sdk.DismissClickListener;
import com.galnotra.sdk.InputValidator;
import com.galnotra.sdk.LoginObserver;
import com.galnotra.sdk.LoginResultCallback2;
import com.galnotra.sdk.R;
import com.galnotra.sdk.ResourceUtil;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.StrategyRegistry;
import com.galnotra.sdk.SwitchLinkConfirmListener;
import com.galnotra.sdk.SwitchOrLinkHideTask;
import com.galnotra.sdk.UILessSwitchOrLinkCallback;
import com.galnotra.sdk.UILessSwitchOrLinkStrategyCallback;
import com.galnotra.sdk.UserSessionManager;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.HashMap;
import java.util.Map;

/**
 * UI-less switch or link: lists the third-party channels. A guest (quick login) user links the chosen
 * account to theirs (bind broadcast); anyone else switches to the game account bound to it (login
 * broadcast), after checking that one exists. Messages show in a strip at the top.
 */
@NotifyLifeCycle
public class UILessSwitchOrLinkActivity extends BaseActivity implements BaseLoginStrategy.PreLoginListener,
        SwitchChannelView.OnSwitchListener {
    /**
     * Rows appear in this order; a channel whose strategy can't be created (createLoginStrategy
     * returns null) gets no row.
     */
    private static final LoginType[] CHANNELS = {LoginType.TYPE_FACEBOOK_LOGIN, LoginType.TYPE_GOOGLE_LOGIN,
            LoginType.TYPE_LINE_LOGIN, LoginType.TYPE_TWITTER_LOGIN};
    /**
     * How long a message stays in the top strip before SwitchOrLinkHideTask runs: 2000 ms.
     */
    private static final long MESSAGE_MILLIS = 2000L;

    /**
     * Observers for the switch and link outcomes; both hold this activity, are registered in
     * onCreate and are removed in onDestroy.
     */
    private final LoginObserver switchCallback = new UILessSwitchOrLinkCallback(this);
    private final AccountObserver linkCallback = new UILessSwitchOrLinkStrategyCallback(this);
    /**
     * Filled by onPreLoginSuccess with one entry per channel, so a second success on the same
     * channel replaces the first; callbacks read it through getPendingLogins.
     */
    private final Map<LoginType, Pair<BaseLoginStrategy, Map>> pendingLogins = new HashMap<>();
    /**
     * Bound to the main looper, so the delayed hide task runs on the UI thread; showMessageFor
     * clears it before each post.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView errorMsgText;
    /**
     * True from a started action until finishAction runs; while it is set, taps on channel rows
     * are ignored.
     */
    private boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        errorMsgText = new TextView(this);
        errorMsgText.setVisibility(View.GONE);
        root.addView(errorMsgText);
        // The strategies made here only supply the row label; onSwitchClick creates a fresh one
        // for each tap.
        for (LoginType type : CHANNELS) {
            BaseLoginStrategy strategy = StrategyRegistry.createLoginStrategy(this, type, this);
            if (strategy != null) {
                root.addView(new SwitchChannelView(this, type, strategy.getLoginName(), this));
            }
        }
        setContentView(root);
        // Both observers stay registered for the activity's whole life, so results that arrive
        // after a tap reach the helpers below.
        addListenerWithType(switchCallback, 0);
        addListenerWithType(linkCallback, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeListener(switchCallback);
        removeListener(linkCallback);
    }

    @Override
    public void onSwitchClick(View view, LoginType type) {
        if (busy) {
            return;
        }
        // getManager(0) is cast to UserSessionManager; with no signed-in user the tap becomes a
        // switch, not a link.
        User user = ((UserSessionManager) SdkRuntime.getInstance().getManager(0)).getUser();
        // Only a quick-login (guest) user links; a user of any other login type, or no user at
        // all, gets a switch.
        boolean link = user != null && user.getLoginType() == LoginType.TYPE_QUICK_LOGIN;
        // In link mode this activity is the pre-login listener, so the third-party result lands in
        // pendingLogins; in switch mode a LoginResultCallback2 for the tapped type takes it.
        BaseLoginStrategy strategy = StrategyRegistry.createLoginStrategy(this, type,
                link ? this : new LoginResultCallback2(this, type));
        // With no strategy nothing starts, and busy stays false so other rows still respond.
        if (strategy == null) {
            return;
        }
        // Set before the flow starts so that a second tap during it is dropped.
        busy = true;
        if (link) {
            strategy.startBind();
        } else {
            // Re-auth mode only runs the third-party step; LoginResultCallback2 signs in once the
            // account is known to have a game account.
            strategy.startActionReAuth(0, null);
        }
    }

    /** Third-party step of a link: kept so that a "bound elsewhere" answer can offer to switch to it. */
    @Override
    public void onPreLoginSuccess(int code, Map<String, String> params, BaseLoginStrategy strategy) {
        // A result without a strategy or type is dropped, since there would be no key for it.
        if (strategy != null && strategy.getType() != null) {
            pendingLogins.put(strategy.getType(), new Pair<BaseLoginStrategy, Map>(strategy, params));
        }
    }

    @Override
    public void onPreLoginFailure(int code, Map<String, String> params, BaseLoginStrategy strategy) {
        // Clears busy, sends a failed login broadcast for the channel (a null type when there is
        // no strategy) and shows the error for the code.
        sendLoginFailureFor(this, strategy == null ? null : strategy.getType(), code, true);
    }

    /**
     * The only place busy is cleared; each static ...For wrapper reaches it from outside the
     * instance.
     */
    private void finishAction() {
        busy = false;
    }

    public static void finishActionFor(UILessSwitchOrLinkActivity activity) {
        activity.finishAction();
    }

    public static void finishActionAltFor(UILessSwitchOrLinkActivity activity) {
        activity.finishAction();
    }

    public static void finishActionAlt2For(UILessSwitchOrLinkActivity activity) {
        activity.finishAction();
    }

    public static void finishActionAlt3For(UILessSwitchOrLinkActivity activity) {
        activity.finishAction();
    }

    public static void finishActionAlt4For(UILessSwitchOrLinkActivity activity) {
        activity.finishAction();
    }

    /** Switched: the login broadcast with the new user, and the screen closes. */
    public static void sendBindResultFor(UILessSwitchOrLinkActivity activity) {
        // Success carries no type and code 0; finish runs after the broadcast has been sent.
        UILessResults.send(activity, UILessResults.TYPE_LOGIN, true, null, 0);
        activity.finish();
    }

    /** Linked: the bind broadcast, and the screen closes. */
    public static void sendSuccessResultFor(UILessSwitchOrLinkActivity activity) {
        UILessResults.send(activity, UILessResults.TYPE_BIND, true, null, 0);
        activity.finish();
    }

    /**
     * Sends a failed bind broadcast with code -1 and, when asked, shows the network error for -1;
     * the screen stays open.
     */
    public static void sendFailureResultFor(UILessSwitchOrLinkActivity activity, boolean showError) {
        UILessResults.send(activity, UILessResults.TYPE_BIND, false, null, -1);
        if (showError) {
            InputValidator.showNetworkError(activity, -1);
        }
    }

    public static void sendLoginFailureFor(UILessSwitchOrLinkActivity activity, LoginType type, int errCode,
                                           boolean showError) {
        // Busy is cleared first, so the user can try another channel while the error shows.
        activity.finishAction();
        UILessResults.send(activity, UILessResults.TYPE_LOGIN, false, type, errCode);
        if (showError) {
            InputValidator.showNetworkError(activity, errCode);
        }
    }

    public static Map<LoginType, Pair<BaseLoginStrategy, Map>> getPendingLogins(UILessSwitchOrLinkActivity activity) {
        // Returns the field itself, so anything the caller puts or removes is seen by later reads.
        return activity.pendingLogins;
    }

    /** The chosen account belongs to another game account: offer to switch to that one. */
    public static void showThirdPartyDialogFor(UILessSwitchOrLinkActivity activity, Map params,
                                               BaseLoginStrategy strategy) {
        // Falls back to the type's string form when the strategy has no display name; the same
        // name fills both placeholders of the message.
        String name = strategy.getLoginName() == null ? String.valueOf(strategy.getType()) : strategy.getLoginName();
        // Confirm hands the kept params and strategy to SwitchLinkConfirmListener; cancel goes to
        // DismissClickListener.
        AlertDialog dialog = ResourceUtil.createAlertDialogBuilder(activity)
                .setMessage(activity.getString(R.string.lilith_sdk_abroad_err_login_bound, name, name))
                .setPositiveButton(R.string.lilith_sdk_abroad_common_confirm,
                        new SwitchLinkConfirmListener(activity, params, strategy))
                .setNegativeButton(R.string.lilith_sdk_abroad_common_cancel, new DismissClickListener(activity))
                .create();
        // The dialog is not shown on a finishing activity, whose window may already be going away.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public static void showMessageFor(UILessSwitchOrLinkActivity activity, String message) {
        activity.errorMsgText.setText(message);
        activity.errorMsgText.setVisibility(View.VISIBLE);
        // Drops any pending hide so each new message gets its full 2 s; a second message 1.5 s
        // after the first stays until 2 s after itself, not 0.5 s.
        activity.handler.removeCallbacksAndMessages(null);
        activity.handler.postDelayed(new SwitchOrLinkHideTask(activity), MESSAGE_MILLIS);
    }

    public static void showToastFor(UILessSwitchOrLinkActivity activity, String message) {
        // Toasts appear in the same top strip as every other message.
        showMessageFor(activity, message);
    }

    public static View getErrorMsgText(UILessSwitchOrLinkActivity activity) {
        return activity.errorMsgText;
    }
}
