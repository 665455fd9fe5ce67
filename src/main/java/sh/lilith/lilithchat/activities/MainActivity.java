/*
 * Hosts the chat UI as a page-based activity, but only for a logged-in user. Otherwise it finishes
 * at once. While it is alive, a flag in LilithChatInternal is set on create and cleared on
 * destroy. It also notifies the native side when it opens and when it is finishing. Its
 * transitions run with no animation, its locale comes from LocaleHelper, and it serves as its own
 * PageActivityProvider.
 */
package sh.lilith.lilithchat.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import net.neevek.android.lib.paginize.PageActivity;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.locale.LocaleHelper;
import sh.lilith.lilithchat.common.page2.PageActivityProvider;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.pages.contactlist.MainPage;
import sh.lilith.lilithchat.sdk.EnvConfigManager;
import sh.lilith.lilithchat.sdk.NativeNotifier;

public class MainActivity extends BaseActivity2 implements PageActivityProvider {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the enter animation; finish below does the same for the exit.
        super.overridePendingTransition(0, 0);

        if (!EnvConfigManager.getInstance().isUserLoggedIn()) {
            // Routes through the overridden finish, so even this early exit has no animation.
            finish();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.lilithchat_sdk_color_00));
        }

        // mark in chat
        LilithChatInternal.setFlag(true);

        // Shows the main page only on a fresh start, not when the activity is recreated from saved
        // state; the launch bundle may be absent.
        if (savedInstanceState == null) {
            Bundle launchPageBundle = getIntent().getBundleExtra("nav_to_lilith_chat_ui_bundle");
            MainPage.newInstance(this, launchPageBundle).show(false);
        }

        NativeNotifier.sendEmptyType5();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing separates leaving the chat for good from merely going to the background, so
        // the notification and unread alert fire only on exit.
        if (isFinishing()) {
            NativeNotifier.sendEmptyType4();
            ChatMessageBroker.getInstance().showUnreadNotification();
        }
    }

    @Override
    public void finish() {
        super.finish();
        super.overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(">>>>>>> MainActivity destroyed!");
        // mark in chat
        LilithChatInternal.setFlag(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // apply the locale before the configuration change is handled
        LilithChatInternal.applyLocale();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public PageActivity getPageActivity() {
        // The activity is itself the PageActivity that pages attach to.
        return this;
    }
}
