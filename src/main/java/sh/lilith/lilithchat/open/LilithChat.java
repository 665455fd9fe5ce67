/*
 * Static facade that a host activity calls to drive the chat SDK. Each lifecycle and input
 * callback is forwarded to the ReactViewManager singleton, and start, stop, permission and
 * activity results also go to LilithChatInternal. Loading the class runs the static block, so the
 * native library and JNI are set up before any method here runs. init(activity) binds the view
 * manager to the activity before the lifecycle forwards reach it. attachBaseContext is meant to
 * feed the host's own attachBaseContext, so both use the same locale-wrapped context.
 */
package sh.lilith.lilithchat.open;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.bumptech.glide.request.target.ViewTarget;
import com.facebook.soloader.SoLoader;

import java.io.IOException;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.locale.LocaleHelper;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.jni.NetworkCheckManager;
import sh.lilith.lilithchat.lib.util.CommonUtil;
import sh.lilith.lilithchat.manager.ChatManager;

public class LilithChat {
    static {
        // The native library is loaded first because initJNI and later LilithChatInternal calls
        // rely on its symbols; a load failure throws during class initialization.
        System.loadLibrary("lilithchat");
        LilithChatInternal.initJNI();

        try {
            // Gives Glide a resource id for its view tags so ordinary View tags, such as those set
            // by adapters, are left alone; a failure is only printed so class loading still
            // succeeds.
            ViewTarget.setTagId(R.id.lilithchat_sdk_glide_tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void init() {
    }

    public static void preInit(Object applicationId, int flags) {
        LilithChatInternal.initialize(applicationId, flags);
    }

    public static void checkNetwork() {
        NetworkCheckManager.getInstance().checkAllHosts();
    }

    @Deprecated
    public static void resume() {
    }

    @Deprecated
    public static void stop() {
    }

    public static void init(AppCompatActivity activity) {
        // The view manager is bound before SoLoader.init, and an IOException from SoLoader is
        // printed, not rethrown.
        ReactViewManager.getInstance().init(activity);

        try {
            SoLoader.init(activity.getApplicationContext(), 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void setLilithChatNativeEventListener(LilithChatNativeEventListener l) {
        ReactViewManager.getInstance().setLilithChatNativeEventListener(l);
    }

    public static void onCreate(Bundle savedInstanceState) {
        ReactViewManager.getInstance().onCreate(savedInstanceState);
    }

    public static void onWindowFocusChanged(boolean isResume) {
        ReactViewManager.getInstance().onWindowFocusChanged(isResume);
    }

    public static void onNewIntent(Intent intent) {
        ReactViewManager.getInstance().onNewIntent(intent);
    }

    public static void onStart() {
        // LilithChatInternal is resumed before the view manager starts, matching onStop, which
        // also calls the native side first.
        LilithChatInternal.resume();
        ReactViewManager.getInstance().onStart();
    }

    public static void onResume() {
        ReactViewManager.getInstance().onResume();
        ChatManager.getInstance().isSupported();
    }

    public static void onPause() {
        ReactViewManager.getInstance().onPause();
        ChatManager.getInstance().isConnected();
    }

    public static void onStop() {
        LilithChatInternal.stop();
        ReactViewManager.getInstance().onStop();
        CommonUtil.dismissSnackbar();
    }

    public static void onDestroy() {
        ReactViewManager.getInstance().onDestroy();
        ChatManager.getInstance().refresh();
        LilithChatInternal.getInstance().stopNetworkMonitor();
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ReactViewManager.getInstance().onViewRequestPermissionsResult(requestCode, permissions, grantResults);
        LilithChatInternal.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static Context attachBaseContext(Context base) {
        // The host must return this wrapped context from its own attachBaseContext; the view
        // manager receives the same instance so its resources follow the LocaleHelper locale.
        Context context = LocaleHelper.wrap(base);
        ReactViewManager.getInstance().onContextAttached(context);
        return context;
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        ReactViewManager.getInstance().onConfigurationChanged(newConfig);
    }

    public static void onBackPressed() {
        ReactViewManager.getInstance().onBackPressed();
    }

    public static boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returns the view manager's result unchanged, so the host can pass it back as its own
        // onKeyUp result.
        return ReactViewManager.getInstance().onKeyUp(keyCode, event);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both receivers get every result, and the view manager sees it before LilithChatInternal.
        ReactViewManager.getInstance().onActivityResult(requestCode, resultCode, data);

        LilithChatInternal.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void setOrientationRequestListener(OrientationRequestListener l) {
        ReactViewManager.getInstance().setOrientationRequestListener(l);
    }

    public static void onSafeAreaInsetsChanged(Rect statusBarRect, List<Rect> rectList) {
        // Null or empty input is dropped, so the view manager is only called with a status bar
        // rect and at least one further rect.
        if (statusBarRect != null && rectList != null && rectList.size() > 0) {
            ReactViewManager.getInstance().onSafeAreaInsetsChanged(statusBarRect, rectList);
        }
    }

    public interface OrientationRequestListener {
        boolean onInterceptOrientationRequest(int requestedOrientation);
    }

    public interface LilithChatNativeEventListener {
        void onDefaultBackEventShouldBeHandled();
    }
}
