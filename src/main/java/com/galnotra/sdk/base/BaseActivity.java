/*
 * Base Activity for SDK screens that applies process-wide settings and reports its lifecycle to
 * the SDK runtime. Static setters store a locale and an orientation that take effect only for
 * activities attached or created afterwards: attachBaseContext rewrites the configuration with the
 * locale and onCreate requests the orientation. Each instance is pushed into the status center in
 * onCreate and removed in onDestroy, and the lifecycle callbacks log and forward their arguments
 * through notifyLifeCycle. Immersive system UI flags are reapplied after setContentView or
 * addContentView and on regaining focus, and Android 8.0 translucent windows get an orientation
 * workaround.
 */
package com.galnotra.sdk.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.galnotra.sdk.ActivityBoundDialog;
import com.galnotra.sdk.Observer2;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.common.util.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * 功能描述 ： BaseActivity类
 * BaseActivity类主要实现内容：
 * <p>
 * 1. 生命周期通知。
 * 2. 统一管理屏幕翻转。
 */

public abstract class BaseActivity extends Activity {

    /**
     * Event when onCreate() is called.
     */
    public static final int EVENT_CREATE = 0;

    /**
     * Event when onStart() is called.
     */
    public static final int EVENT_START = 1;

    /**
     * Event when onResume() is called.
     */
    public static final int EVENT_RESUME = 2;

    /**
     * Event when onPause() is called.
     */
    public static final int EVENT_PAUSE = 3;

    /**
     * Event when onStop() is called.
     */
    public static final int EVENT_STOP = 4;

    /**
     * Event when onDestroy() is called.
     */
    public static final int EVENT_DESTROY = 5;

    /**
     * Event when onNewIntent(Intent) is called.
     */
    public static final int EVENT_NEW_INTENT = 6;

    /**
     * Event when onActivityResult(int,int,Intent) is called.
     */
    public static final int EVENT_ACTIVITY_RESULT = 7;

    /**
     * Event when onRequestPermissionsResult(int, String[], int[]) is called.
     */
    public static final int EVENT_PERMISSION_RESULT = 8;

    /**
     * 标志位
     */
    public static final int FLAG_MODE_ONE = 0x1;
    /**
     * The mode bits are stored and returned by setFlags, addFlag and getFlags; this class itself
     * never reads them.
     */
    public static final int FLAG_MODE_TWO = 0x2;

    /**
     * 日志tag
     */
    private static final String TAG = "BaseActivity";
    /**
     * -1 equals ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, the value requested until
     * setDefaultOrientation is called.
     */
    private static int screenOrientation = -1;

    /**
     * Null means attachBaseContext leaves the system locale alone.
     */
    public static Locale currentLocale;
    private boolean systemUiEnabled = true;
    /**
     * Read once in onCreate, so a subclass must call setBlankView before super.onCreate for it to
     * matter.
     */
    private boolean useBlankView = false;
    private int flags = 0;

    /**
     * 设置默认屏幕旋转方向
     */
    public static void setDefaultOrientation(int o) {
        screenOrientation = o;
        LogUtils.d(TAG, "orientation set to " + screenOrientation);
    }

    public static void setLocale(Locale locale) {
        currentLocale = locale;
    }

    /**
     * 设置Activity的模式
     *
     * @param flags 模式标志
     *
     * @see #addFlag
     */
    protected void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * 添加Activity的模式
     *
     * @param flag 要添加的模式标志
     *
     * @see #setFlags
     */
    protected void addFlag(int flag) {
        // Bitwise OR keeps earlier bits: setFlags(FLAG_MODE_ONE) then addFlag(FLAG_MODE_TWO)
        // leaves flags at 0x3.
        this.flags |= flag;
    }

    /**
     *
     * 获得 Activity的模式
     *
     * @return int
     *
     */
    public int getFlags() {
        return this.flags;
    }

    /**
     * 通知生命周期变化
     */
    protected void notifyLifeCycle(int event, Object... args) {
        // Only subclasses whose runtime class carries NotifyLifeCycle forward events; for the rest
        // the lifecycle hooks just log.
        NotifyLifeCycle annotation = getClass().getAnnotation(NotifyLifeCycle.class);
        if (annotation != null) {
            // Passes the concrete class name, one of the EVENT_ constants and the callback's own
            // arguments, such as request code, result code and Intent for EVENT_ACTIVITY_RESULT.
            SdkRuntime.getInstance().dispatchEvent(100,
                    getClass().getName(), event, args);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        if (currentLocale != null) {
            // From API 24 the locale goes into a new configuration context whose LocaleList holds
            // only that locale; older releases instead overwrite the locale in the existing
            // Resources configuration.
            if (Build.VERSION.SDK_INT >= 24) {
                Configuration config = newBase.getResources().getConfiguration();
                config.setLocale(currentLocale);
                LocaleList localeList = new LocaleList(currentLocale);
                config.setLocales(localeList);
                // The wrapped context, not the original, is what super receives, so this
                // activity's resources resolve in currentLocale.
                newBase = newBase.createConfigurationContext(config);
                super.attachBaseContext(newBase);
                return;
            }else{
                if (newBase == null) {
                    return;
                }

                Resources res = newBase.getResources();
                if (res == null) {
                    return;
                }

                Configuration cfg = res.getConfiguration();
                if (cfg == null) {
                    return;
                }

                cfg.locale = currentLocale;
                res.updateConfiguration(cfg, res.getDisplayMetrics());
            }

        }

        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate because Android 8.0 rejects a fixed orientation on
        // translucent or floating activities during that call; clearing the stored orientation
        // first avoids the crash.
        fixOrientationForOreo();
        super.onCreate(savedInstanceState);
        // Goes through the override below, so on Android 8.0 translucent windows the default
        // orientation is skipped.
        setRequestedOrientation(screenOrientation);

        if (useBlankView) {
            View pseudoView = new View(this);
            pseudoView.setBackgroundColor(0x00000000);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Uses the overridden setContentView, so the system UI flags are applied to the
            // transparent placeholder as well.
            setContentView(pseudoView, lp);
        }

        Intent intent = this.getIntent();
        if (intent.hasExtra("loginInterface")) {
            // A value of 1 turns the protocol config entry off; any other value, or no extra,
            // leaves the config as it was.
            if (intent.getIntExtra("loginInterface", -1) == 1) {
                // 控制协议栏的显示隐藏
                SdkRuntime.getInstance().getWritableConfig().putBoolean("lilith_sdk_show_protocol", false);
            }
        }
        // 创建后,添加到集合中
        SdkRuntime.getInstance().getStatusCenter().push(this);

        LogUtils.d(getClass().getSimpleName(), "onCreate...");
        notifyLifeCycle(EVENT_CREATE, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        LogUtils.d(getClass().getSimpleName(), "onStart...");
        notifyLifeCycle(EVENT_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d(getClass().getSimpleName(), "onResume...");
        notifyLifeCycle(EVENT_RESUME);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LogUtils.d(getClass().getSimpleName(), "onPause...");
        notifyLifeCycle(EVENT_PAUSE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.d(getClass().getSimpleName(), "onStop...");
        notifyLifeCycle(EVENT_STOP);
    }

    @Override
    protected void onDestroy() {
        // 销毁后,从集合中删除
        SdkRuntime.getInstance().getStatusCenter().remove(this);
        // The status center removal just above runs before super.onDestroy, pairing with the push
        // in onCreate.
        super.onDestroy();
        LogUtils.d(getClass().getSimpleName(), "onDestroy...");
        notifyLifeCycle(EVENT_DESTROY);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.d(getClass().getSimpleName(), "onNewIntent...");
        notifyLifeCycle(EVENT_NEW_INTENT, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d(getClass().getSimpleName(), "onActivityResult...");
        notifyLifeCycle(EVENT_ACTIVITY_RESULT, requestCode, resultCode, data);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtils.d(getClass().getSimpleName(), "onRequestPermissionsResult...");
        notifyLifeCycle(EVENT_PERMISSION_RESULT, requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags can be dropped while the window lacks focus, so they are set again
        // whenever focus returns.
        if (hasFocus) {
            // 全屏功能
            applySystemUiVisibility();
        }
    }

    /**
     * 关闭所有Activity.
     */
    public static void closeAllActivities() {
        // Acts on the status center that onCreate pushes into and onDestroy removes from.
        SdkRuntime.getInstance().getStatusCenter().finishAll();
    }

    /**
     * add a listener
     */
    protected void addListener(Observer2 listener) {
        SdkRuntime.getInstance().addEventListener(listener);
    }

    /**
     * add a listener with specific eventType
     */
    public void addListenerWithType(Observer2 listener, int eventTypeValue) {
        SdkRuntime.getInstance().addEventListener(listener, eventTypeValue);
    }

    /**
     * remove a listener
     */
    public void removeListener(Observer2 listener) {
        SdkRuntime.getInstance().removeEventListener(listener);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // When the event recorder's onInputEvent returns true for this key-up, a dialog bound to
        // this activity is shown; the key still goes to super either way.
        if (SdkRuntime.getInstance().getEventRecorder().onInputEvent(1L, event, keyCode)) {
            new ActivityBoundDialog(this, this, SdkRuntime.getInstance().isForeign()).show();
        }
        return super.onKeyUp(keyCode, event);
    }

    protected boolean isSystemUiEnabled() {
        return systemUiEnabled;
    }

    protected void setSystemUiEnabled(boolean systemUiEnabled) {
        this.systemUiEnabled = systemUiEnabled;
    }

    protected boolean useBlankView() {
        return useBlankView;
    }

    public void setBlankView(boolean useBlankView) {
        this.useBlankView = useBlankView;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        refreshSystemUi();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        refreshSystemUi();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        refreshSystemUi();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        super.addContentView(view, params);
        refreshSystemUi();
    }

    /**
     * Single path for reapplying flags after any of the four content setters.
     */
    private void refreshSystemUi() {
        applySystemUiVisibility();
    }

    /**
     * 根据当前标志位设置，更新UI的显示模式
     */
    private void applySystemUiVisibility() {
        // Immersive sticky mode needs API 19 (KITKAT); with systemUiEnabled false the decor view
        // keeps whatever visibility it already had.
        if (systemUiEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    int flag = getSystemUiFlags();
                    decorView.setSystemUiVisibility(flag);
                }
            }
        }
    }

    /**
     * Android O 上透明或悬浮窗口时清除屏幕方向
     */
    public void fixOrientationForOreo() {
        // The equality test limits the workaround to API 26; 8.1 and later are untouched.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            clearActivityInfoOrientation();
        }
    }

    /**
     * 清除屏幕方向
     */
    private void clearActivityInfoOrientation() {
        try {
            // Reads the private mActivityInfo field of Activity by reflection; if it is missing or
            // inaccessible the exception is printed and the orientation stays as declared.
            Field fActivityInfo = Activity.class.getDeclaredField("mActivityInfo");
            fActivityInfo.setAccessible(true);
            ActivityInfo activityInfo = (ActivityInfo) fActivityInfo.get(this);
            activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过R文件中的资源获取是否为悬浮和透明模式
     * @return isTranslucentOrFloating
     */
    private boolean isTranslucentOrFloating() {
        boolean isTranslucentOrFloating = false;
        try {
            // Looks up the hidden Window styleable array, resolves it against this activity's
            // theme and passes it to the hidden static ActivityInfo.isTranslucentOrFloating; any
            // reflection failure yields false, so the workarounds are then skipped.
            Field styleableField = Class.forName("com.android.internal.R$styleable")
                    .getDeclaredField("Window");
            styleableField.setAccessible(true);
            TypedArray ta =
                    obtainStyledAttributes((int[]) styleableField.get(null)); //获取手机内部属性
            Method m = ActivityInfo.class.getDeclaredMethod("isTranslucentOrFloating" ,
                    TypedArray.class);
            m.setAccessible(true);
            // invoke returns a boxed Boolean, turned back into a primitive through its string
            // form.
            isTranslucentOrFloating = Boolean.parseBoolean(m.invoke(null ,ta).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    /**
     * 设置横竖屏
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // On API 26 translucent or floating windows the request is dropped with a warning, so
        // neither setDefaultOrientation nor subclass calls change orientation there.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            LogUtils.w(TAG ,"avoid calling setRequestedOrientation when Oreo.");
        } else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * 获取系统UI显示方案
     *
     * @return 选择使用的Flag
     */
    protected int getSystemUiFlags() {
        // Lays content out behind the status and navigation bars and hides both; IMMERSIVE_STICKY
        // lets a swipe show them briefly before they hide again. Subclasses may override to choose
        // other flags.
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }
}
