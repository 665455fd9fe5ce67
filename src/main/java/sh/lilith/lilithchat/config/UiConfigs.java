/*
 * Process-wide holder of the UI customization points: page factory, page hooks, API settings,
 * toolbar styling and a feature flag. getInstance creates it lazily. Each getter returns the
 * default built with the instance, since nothing in the class reassigns these private fields. The
 * nested interfaces define what each point must provide.
 */
package sh.lilith.lilithchat.config;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.view.View;

import net.neevek.android.lib.paginize.InnerPage;
import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.ViewWrapper;

public final class UiConfigs {

    private PageFactory pageFactory = new DefaultPageFactory();
    private PageHooks pageHooks = new DefaultPageHooks();
    /**
     * API defaults are the path prefix wgame/, a default timeout of 200, a 640-pixel avatar crop
     * limit and a 4 MiB bitmap cache limit.
     */
    private ApiConfig apiConfig = new DefaultApiConfig();
    private ToolbarStyler toolbarStyler = new DefaultToolbarStyler();
    private FlagProvider flagProvider = new NoOpFlagProvider();
    /**
     * volatile lets the double-checked locking in getInstance hand a fully built instance to other
     * threads.
     */
    private volatile static UiConfigs instance;

    public static UiConfigs getInstance() {
        if (instance == null) {
            synchronized (UiConfigs.class) {
                if (instance == null) {
                    instance = new UiConfigs();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get one.
     */
    private UiConfigs() {

    }

    public PageFactory getPageFactory() {
        return pageFactory;
    }

    public PageHooks getPageHooks() {
        return pageHooks;
    }

    public ApiConfig getApiConfig() {
        return apiConfig;
    }

    public FlagProvider getFlagProvider() {
        return flagProvider;
    }

    public ToolbarStyler getToolbarStyler() {
        return toolbarStyler;
    }

    public interface ApiConfig {
        String getPathPrefix();
        int getDefaultTimeout();
        int getCropMaxSize();
        int getCacheLimit();
    }

    public interface PageFactory {
        InnerPage createMePage(ViewWrapper instanceWrapper, boolean recovered);
    }

    public interface FlagProvider {
        boolean isEnabled();
    }

    /**
     * The callbacks receive the page's bundle, so a hook can keep per-page state in it, as the
     * default onPageResumed does with its shown flag.
     */
    public interface PageHooks {
        boolean shouldHandle();
        boolean isCircleCrop();
        void onMemberItemClick(PageActivity pageActivity, View contentView, Bundle bundle);
        void onAvatarClick(PageActivity pageActivity, View contentView, Bundle bundle);
        void onPageResumed(PageActivity pageActivity, View contentView, Bundle bundle);
        void onPageStopped(PageActivity pageActivity, View contentView, Bundle bundle);
    }

    public interface ToolbarStyler {
        void setTitle(Toolbar actionBar, CharSequence title);
        void setTitle(Toolbar actionBar, @StringRes int titleRes);
        void setBackButton(Toolbar actionBar, boolean show, View.OnClickListener listener);
        void setCloseButton(Toolbar actionBar, boolean show, View.OnClickListener listener);

        void setMenuRes(Toolbar actionBar, int menuRes);

        void styleTabItem(Context context, View tabBarView, @DrawableRes int drawableRes, @StringRes int titleRes);
    }
}
