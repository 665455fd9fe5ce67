/*
 * Adapts a dialog activity to display cutouts. In portrait, initNotch registers a notch component
 * with this activity as its listener. Each safe-area change then pads a caller-supplied container
 * by the safe insets and lays coloured NotchView blocks over the notch rectangles in the content
 * frame. initNotch must run after onCreate, because it reads the orientation captured there, and
 * before any inset callback, because updateSafeArea uses the component and container it stores.
 * Helpers also check that a login strategy class loads and is enabled, and look up resource ids by
 * name.
 */
package com.galnotra.sdk.base.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.StrategyRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import sh.lilith.component.base.Components;
import sh.lilith.component.notch.NotchApi;

public class NotchActivity extends BaseDialogActivity implements NotchApi.NotchComponentListener {
    // 刘海区域遮挡视图的背景色资源id，由initNotch传入
    private static int notchColorResId;
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_SHOULD_IDENTIFY = "should_identify";
    public static final String EXTRA_PHONE_NUMBER = "phone_number";
    public static final String EXTRA_PHONE_ACTION_TYPE = "phone_action_type";
    public static final String EXTRA_AUTH_TYPE = "auth_type";

    public static final int REQUEST_CODE_9001 = 9001;
    public static final int REQUEST_CODE_9002 = 9002;
    public static final int REQUEST_CODE_9003 = 9003;

    protected Configuration configuration;
    /**
     * Read by initNotch. It is set in onCreate, so a call to initNotch before super.onCreate would
     * see the default of zero, which is not portrait, and would skip setup.
     */
    protected int orientation;

    /**
     * Kept so that initNotch, which runs after onCreate, can pass the saved state on to the
     * component.
     */
    private Bundle mSavedInstanceState;
    private Components components;
    protected ViewGroup notchContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        configuration = getResources().getConfiguration();
        orientation = configuration.orientation;
    }

    /**
     * Outside portrait it returns at once. The component and the container then stay unset, so no
     * component is registered to report insets and no margins or overlays are applied.
     */
    public void initNotch(ViewGroup notchContainer, int colorResId){
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            return;
        }

        //初始化刘海屏自适应组件
        components = new Components.Builder(this)
                .withComponent(NotchApi.API, this)
                .build();
        // The creation event is forwarded by hand, with the state saved in onCreate, because the
        // component is built after onCreate has already run.
        components.onActivityCreate(this, mSavedInstanceState);

        this.notchContainer = notchContainer;
        notchColorResId = colorResId;
    }

    @Override
    public void onSafeAreaInsetsChanged(Rect insets,List<Rect> regionList) {
        //安全区域或者刘海区域发生了变化需要刷新
        updateSafeArea();
    }

    /**
     * Rebuilds both layers on each call: margins on the container first, then overlays. The
     * container's layout params are cast to LinearLayout.LayoutParams, so its parent must be a
     * LinearLayout.
     */
    private void updateSafeArea() {
        //安全区域显示范围
        Rect safeAreaInsets = components.getComponent(NotchApi.API).getSafeAreaInsets();
        if (safeAreaInsets != null) {
            //更新安全区域边距
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) notchContainer.getLayoutParams();
            layoutParams.leftMargin = safeAreaInsets.left;
            layoutParams.topMargin = safeAreaInsets.top;
            layoutParams.rightMargin = safeAreaInsets.right;
            layoutParams.bottomMargin = safeAreaInsets.bottom;
            notchContainer.setLayoutParams(layoutParams);
        }

        //刘海区域显示范围
        FrameLayout content = (FrameLayout) findViewById(android.R.id.content);
        int childCount = content.getChildCount();
        List<NotchView> foundNotchViews= new ArrayList<>();
        View child;
        // Matches are collected first and removed afterwards, so removing a view does not shift
        // the indices this loop walks. This clears overlays left by an earlier callback so they do
        // not pile up.
        for (int i = 0; i <childCount ; i++) {
            child = content.getChildAt(i);
            if (child instanceof NotchView) {
                NotchView view = (NotchView) child;
                foundNotchViews.add(view);
            }
        }
        if (!foundNotchViews.isEmpty()) {
            for (NotchView notchView : foundNotchViews) {
                content.removeView(notchView);
            }
        }
        List<Rect> notchRectList = components.getComponent(NotchApi.API).getNotchAreas();
        if (notchRectList != null && !notchRectList.isEmpty()) {
            // Adds one overlay per notch rectangle, anchored top-left by margins. A rect from left
            // 100 to 300 and top 0 to 80 gives a 200 by 80 view with left margin 100 and top
            // margin 0.
            for (Rect rect : notchRectList) {
                NotchView notchView = new NotchView(this);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rect.width(), rect.height());
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                layoutParams.leftMargin = rect.left;
                layoutParams.topMargin = rect.top;
                content.addView(notchView,layoutParams);
            }
        }

    }

    @Override
    public Set<String> getDisabledBrands() {
        return null;
    }

    /**
     * Maps the four handled login types to their strategy class names. A type counts as supported
     * only when that class loads and the registry also reports the type enabled.
     */
    public boolean isLoginTypeSupported(LoginType loginType) {
        String className = "";
        if (loginType == LoginType.TYPE_GOOGLE_LOGIN) {
            className ="com.galnotra.sdk.base.strategy.login.google.GoogleLoginStrategy";
        } else if (loginType == LoginType.TYPE_FACEBOOK_LOGIN) {
            className = "com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy";
        } else if (loginType == LoginType.TYPE_LINE_LOGIN) {
            className = "com.galnotra.sdk.base.strategy.login.line.LineLoginStrategy";
        } else if (loginType == LoginType.TYPE_TWITTER_LOGIN) {
            className = "com.galnotra.sdk.base.strategy.login.twitter.TwitterLoginStrategy";
        }
        return isClassPresent(className) && StrategyRegistry.isLoginTypeEnabled(loginType);
    }

    /**
     * Any exception from the lookup, not just a missing class, counts as absent once its stack
     * trace is printed.
     */
    private boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Resolves a resource by name in the given context's package. Resources.getIdentifier returns
     * zero when no such resource exists.
     */
    public int getIdResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public int getStringResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static final int STATE_ZERO = 0;
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;

    public static final int SIDE_ZERO = 0;
    public static final int SIDE_ONE = 1;

    public static final int KIND_ZERO = 0;
    public static final int KIND_ONE = 1;

    public static final int CODE_ZERO = 0;
    public static final int CODE_ONE = 1;
    public static final int CODE_TWO = 2;
    public static final int CODE_THREE = 3;
    public static final int CODE_FOUR = 4;
    public static final int MODE_FIVE = 5;
    public static final int MODE_SIX = 6;

    /**
     * A plain coloured block used as a notch overlay. updateSafeArea finds old overlays by this
     * type, so other views in the content frame are left alone.
     */
    static class NotchView extends View {
        public NotchView(Context context) {
           super(context);
           this.setBackgroundColor(context.getResources().getColor(NotchActivity.notchColorResId));
        }
    }
}
