/*
 * Hosts an embedded React Native chat screen over a host activity and relays that activity's
 * lifecycle, permission, camera, orientation and memory events to it. The shared instance is bound
 * by init, and the host then forwards its onCreate through onDestroy callbacks here.
 * createReactView loads a bundle and adds a hidden full-screen root view; showReactView and
 * hideReactView toggle it and push new props, and clearReactView destroys both view and instance.
 * JS requests arrive as MessageDispatcher events and pass permission checks keyed by codes 1001,
 * 1002 and 1005; images come back as SEND_IMAGE_DATA events. The activity and view are held
 * weakly, so each path re-reads them.
 */
package sh.lilith.lilithchat.open;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.facebook.common.internal.Supplier;
import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.memory.MemoryTrimmable;
import com.facebook.common.memory.MemoryTrimmableRegistry;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.i18nmanager.I18nUtil;
import com.facebook.react.shell.MainPackageConfig;
import com.facebook.soloader.DirectorySoSource;
import com.facebook.soloader.SoLoader;
import com.facebook.soloader.SoSource;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.neevek.android.lib.lightimagepicker.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.component.base.Components;
import sh.lilith.component.camera.CameraApi;
import sh.lilith.component.notch.NotchApi;
import sh.lilith.component.orientation.OrientationApi;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.ImagePickerActivity;
import sh.lilith.lilithchat.activities.MainActivity;
import sh.lilith.lilithchat.activities.PermissionHost;
import sh.lilith.lilithchat.activities.RootActivity;
import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.common.events.EventListener;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.log.ErrorLogger;
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.jni.AccessManager;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.util.BitmapUtils2;
import sh.lilith.lilithchat.lib.util.CommonUtil;
import sh.lilith.lilithchat.lib.util.DeviceUtil;
import sh.lilith.lilithchat.lib.util.StorageUtils;
import sh.lilith.lilithchat.manager.ChatManager;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.react.LilithReactPackage;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.react.util.RnBundleConverter;
import sh.lilith.lilithchat.react.common.ContainerSizeHelper;
import sh.lilith.lilithchat.react.common.OrientationManager;
import sh.lilith.lilithchat.react.common.RNConfigWrapper;
import sh.lilith.lilithchat.react.common.VoiceRecordManager;
import sh.lilith.lilithchat.react.compat.MainReactPackageCompat;
import sh.lilith.lilithchat.react.loader.JsBundleLoadManager;
import sh.lilith.lilithchat.react.loader.model.BundleLoadParams;
import sh.lilith.lilithchat.react.loader.model.JsBundleLoadCallback;
import sh.lilith.lilithchat.react.loader.model.LoadedBundleInfo;
import sh.lilith.lilithchat.sdk.EnvConfigManager;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.sdk.SdkSettings;

/**
 * Listens to the camera, notch and orientation components registered in init, serves as the
 * PermissionHost for PermissionRequester, and is the MessageDispatcher listener added in onCreate;
 * all of these callbacks land on the one instance returned by getInstance.
 */
public class ReactViewManager implements CameraApi.CameraComponentListener2, NotchApi.NotchComponentListener, OrientationApi.OrientationComponentListener, PermissionHost, EventListener {
  /**
   * Bundle keys read by buildInitialProps: the UI type picks the target screen, and the param
   * holds a JSON string with that screen's arguments. showReactView uses the bundle key to carry
   * the whole argument bundle to MainActivity when no React view exists.
   */
  public static final String KEY_NAVIGATE_TO_LILITH_CHAT_UI_TYPE = "nav_to_lilith_chat_ui_type";
  public static final String KEY_NAVIGATE_TO_LILITH_CHAT_UI_PARAM = "nav_to_lilith_chat_ui_param";
  public static final String KEY_NAVIGATE_TO_LILITH_CHAT_UI_BUNDLE = "nav_to_lilith_chat_ui_bundle";

  public static final String KEY_RN_SCREEN_PARAM_NAME = "key_rn_screen_param_name"; // 页面名称
  public static final String KEY_RN_SCREEN_PARAM_BUNDLE = "key_rn_screen_param_bundle"; // 页面页面参数名称
  public static final String KEY_RN_SCREEN_PARAM_PROPS = "key_rn_screen_param_props"; // 页面页面 RN 属性
  public static final String KEY_RN_SCREEN_PARAM_TAB_INDEX = "key_rn_screen_param_tab_index";

  /**
   * 从相册中返回
   */
  public static final int REQUEST_CODE_FOR_OPENING_ALBUM = 1;

  /**
   * 从拍照返回
   */
  public static final int REQUEST_CODE_FOR_TAKING_PHOTO = 2;
  public static final int OVERLAY_PERMISSION_REQ_CODE = 10001;
  private static final ReactViewManager sInstance = new ReactViewManager();
  private static final String takePhotoOutputPath =
      RootActivity.class.getName() + "_take_photo_ouput_path";
  /**
   * Set to true once a React instance is ready in createReactView; nothing in this class resets
   * it, so it stays true after clearReactView.
   */
  public boolean isReactSoLoaded = false;
  /**
   * Null until a bundle load completes in createReactInstance, and null again after
   * clearReactView. Whether it is set decides lifecycle forwarding, back handling and the dev
   * menu.
   */
  private ReactInstanceManager reactInstanceManager;
  /**
   * Output path handed to the camera by startTakingPhoto; it is reused until onPictureTaken
   * consumes it and sets it back to null.
   */
  private String pendingPhotoPath;
  private JSONArray imConnectionHistory;
  /**
   * Created and registered in onCreate; the message handlers and permission results rely on it
   * being set before any RN_* event arrives.
   */
  private PermissionRequester permissionRequester;
  private LilithChat.LilithChatNativeEventListener nativeEventListener;
  /**
   * Margins given by setReactViewEdge, all zero at first; they are copied into the uiEdgeInsets
   * prop and passed to ContainerSizeHelper each time the view is shown.
   */
  private EdgeInsets edgeInsets = new EdgeInsets(0, 0, 0, 0);
  /**
   * Held weakly so the singleton never keeps a finished activity or detached view alive; read them
   * only through getActivity and getReactRootView, which return null once the referent is gone.
   */
  private WeakReference<AppCompatActivity> activityRef;
  private WeakReference<TouchAreaRootView> reactRootViewRef;
  /**
   * Registered at the end of onCreate and unregistered in onDestroy.
   */
  private BroadcastReceiver outsideReceiver;
  private LilithChat.OrientationRequestListener orientationRequestListener;
  /**
   * URL stored by the RN_WRITE_STORAGE event and read only when the storage permission result
   * arrives, because the permission request completes later.
   */
  private String pendingSaveImageUrl;
  /**
   * new Handler() binds to the looper of the thread that creates the singleton, which happens when
   * this class is first loaded; invokeDefaultBackEvent posts there.
   */
  private Handler handler = new Handler();
  /**
   * Built in init and null before it, so every use is guarded.
   */
  private Components components;
  /**
   * Result of the last bundle load, kept even when the builder was null; its meta becomes the meta
   * prop in buildInitialProps.
   */
  private LoadedBundleInfo bundleLoadInfo;
  /**
   * Library source for the react_native_libs folder, or null when the check failed or has not
   * reported yet; it is prepended to SoLoader just before the React instance is built.
   */
  private SoSource soSource;

  public static ReactViewManager getInstance() {
    return sInstance;
  }

  /**
   * Binds the manager to the host activity and must run before the lifecycle methods and
   * createReactView, which all read the activity and components set here. Any React view or
   * instance left from an earlier activity is torn down synchronously first, so the new activity
   * starts without one.
   */
  public void init(AppCompatActivity activity) {
    setActivity(activity);
    LilithChatInternal.getInstance().setActivity(activity);
    clearReactView(false);

    // The same object listens to all three components; onDestroy later unregisters only the camera
    // listener.
    components = new Components.Builder(activity)
        .withComponent(CameraApi.API, this)
        .withComponent(OrientationApi.API, this)
        .withComponent(NotchApi.API, this)
        .build();

    // Native libraries are looked for in a react_native_libs folder under the app's private files
    // directory; the listener records a DirectorySoSource for it only when SoChecker reports
    // success.
    File reactLibsDir = new File(activity.getFilesDir(), "react_native_libs");
    new SoChecker(activity, "react_native_libs", reactLibsDir.getPath(), new SoChecker.SoCheckerListener() {
      @Override
      public void onSoChecked(boolean success) {
        if (success) {
          soSource = new DirectorySoSource(reactLibsDir, 1);
        } else {
          soSource = null;
        }
      }
    }).checkSo();
  }

  /**
   * Shows an already created React view with props for the requested screen; it never creates one
   * itself. The work is posted through ThreadManager, and it quits silently unless the user is
   * logged in and an activity is still bound.
   */
  public void showReactView(final Bundle params) {
    ThreadManager.post(new Runnable() {
      @Override
      public void run() {
        AppCompatActivity activity = getActivity();
        if (!EnvConfigManager.getInstance().isUserLoggedIn() || activity == null) {
          return;
        }
        if (getReactRootView() == null) {
          // no React view (no downloaded bundle, or its libraries can't load): the chat's native pages
          activity.startActivity(new Intent(activity, MainActivity.class).putExtra(KEY_NAVIGATE_TO_LILITH_CHAT_UI_BUNDLE, params));
          return;
        }
        // Recorded with LilithChatInternal only on the React path, after the fallback above has
        // returned.
        LilithChatInternal.getInstance().addActivity(activity);

        // The view is read again after the check above, since the weak reference can clear in
        // between; hence the second null check.
        TouchAreaRootView rootView = getReactRootView();

        if (rootView != null) {
          // Props are rebuilt on every show so user, config, orientation, insets and the
          // navigation target from params are current; they reach the running app through
          // ContainerSizeHelper rather than by restarting the React application.
          Bundle initProps = buildInitialProps(params);
          WritableMap properties = RnBundleConverter.toWritableMap(initProps);
          // createReactView added the view INVISIBLE, so this is what puts it on screen; layout
          // and redraw are requested so it measures at its current size.
          rootView.setVisibility(View.VISIBLE);
          rootView.requestLayout();
          rootView.invalidate();
          ContainerSizeHelper.getInstance().setInitialProps(properties);
          ContainerSizeHelper.getInstance().setEdgeInsets(edgeInsets);
          NativeNotifier.sendEmptyType5();
        }
      }
    });
  }

  /**
   * Creates the React instance and its root view; does nothing when a view already exists or no
   * activity is bound. The view is added hidden and stays so until showReactView, and since the
   * bundle load is callback based the view can appear after this call returns.
   */
  public void createReactView() {
    if (getReactRootView() != null) {
      return;
    }
    final AppCompatActivity activity = getActivity();
    if (activity == null) {
      return;
    }
    LilithChatInternal.getInstance().addActivity(activity);
    I18nUtil sharedI18nUtilInstance = I18nUtil.getInstance();
    // Right-to-left layout is switched off for the React side before the instance is created.
    sharedI18nUtilInstance.allowRTL(activity, false);
    this.createReactInstance(new ReactInstanceCreateListener() {
      @Override
      public void onReactInstanceReady(ReactInstanceManager instance) {
        // Marks success on the shared instance; nothing here resets it.
        ReactViewManager.getInstance().isReactSoLoaded = true;
        // Re-read after the bundle load, so the view attaches to whichever activity is bound by
        // then.
        AppCompatActivity activity = getActivity();
        TouchAreaRootView rootView = new TouchAreaRootView(activity);
        // Null args give the base props only, with no screenName, so the app starts on its default
        // screen until showReactView supplies a target.
        Bundle props = buildInitialProps(null);
        // MyReactNativeApp must match the component name registered by the loaded bundle.
        rootView.startReactApplication(reactInstanceManager, "MyReactNativeApp", props);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setVisibility(View.INVISIBLE);
        // addContentView layers the full-screen view over the activity's existing content;
        // TouchAreaRootView lets touches outside its touch area reach the views beneath.
        activity.addContentView(rootView, layoutParams);
        setReactRootView(rootView);
        // The dev view listener opens React Native's developer options dialog, and does nothing
        // once the instance has been cleared.
        final JsBundleLoadManager.DevViewListener listener = new JsBundleLoadManager.DevViewListener() {
          @Override
          public void shouldShowDevMenu() {
            if (reactInstanceManager != null) {
              reactInstanceManager.showDevOptionsDialog();
            }
          }
        };
        JsBundleLoadManager.getInstance().attachDevView(activity, listener);
      }
    });
  }

  /**
   * Hides the view without destroying it, so showing it again keeps the React state. The
   * notifications fire only on a VISIBLE to INVISIBLE change, so repeated calls post UI_CLOSED
   * once.
   */
  public void hideReactView() {
    ThreadManager.post(new Runnable() {
      @Override
      public void run() {
        TouchAreaRootView rootView = getReactRootView();
        if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
          rootView.setVisibility(View.INVISIBLE);
          MessageDispatcher.getInstance().post(MessageEvent.MessageType.UI_CLOSED);
          NativeNotifier.sendEmptyType4();
          ChatMessageBroker.getInstance().showUnreadNotification();
        }
      }
    });
  }

  /**
   * Rebuilds from scratch in one posted task: the synchronous clear must finish first, or
   * createReactView would return early on the existing view and keep it.
   */
  public void recreateReactView() {
    ThreadManager.post(new Runnable() {
      @Override
      public void run() {
        clearReactView(false);
        createReactView();
      }
    });
  }

  /**
   * Tears down the root view and the React instance, immediately when async is false or through
   * ThreadManager.post when true; init relies on the synchronous form. With nothing created both
   * steps are skipped.
   */
  public void clearReactView(boolean async) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        TouchAreaRootView rootView = getReactRootView();
        if (rootView != null) {
          // The React application is unmounted and the reference dropped before the view leaves
          // its parent, so getReactRootView returns null from here on.
          rootView.unmountReactApplication();
          setReactRootView((TouchAreaRootView) null);
          ViewGroup parent = (ViewGroup) rootView.getParent();
          parent.removeView(rootView);
        }

        if (reactInstanceManager != null) {
          // The host is told the activity is gone before destroy, and the field is nulled so
          // isReactInstanceInitialized reports false and the next createReactInstance builds a
          // fresh instance.
          reactInstanceManager.onHostDestroy(getActivity());
          reactInstanceManager.destroy();
          reactInstanceManager = null;
        }
      }
    };

    if (async) {
      ThreadManager.post(runnable);
    } else {
      runnable.run();
    }
  }

  /**
   * True between a finished bundle load and the next clearReactView.
   */
  public boolean isReactInstanceInitialized() {
    return reactInstanceManager != null;
  }

  public void setLilithChatNativeEventListener(LilithChat.LilithChatNativeEventListener listener) {
    this.nativeEventListener = listener;
  }

  /**
   * Argument order is top, left, bottom, right, matching EdgeInsets; the new values reach the
   * React side only at the next buildInitialProps or showReactView.
   */
  public void setReactViewEdge(int top, int left, int bottom, int right) {
    edgeInsets = new EdgeInsets(top ,left, bottom, right);
  }

  /**
   * Wires the bound activity into layout, memory, permission, voice and message handling; it
   * returns early when init has bound no activity, and then nothing is registered. onDestroy
   * undoes the callbacks and receiver registered here.
   */
  public void onCreate(final Bundle savedInstanceState) {
    final AppCompatActivity activity = getActivity();

    if (activity == null) {
      return;
    }

    AndroidBug5497Workaround.assistActivity(activity);
    // memoryTrimCallbacks pass system trim levels on to the Fresco caches configured in
    // buildPackageConfig.
    activity.registerComponentCallbacks(memoryTrimCallbacks);
    LilithChatInternal.getInstance().addActivity(activity);
    LilithChatInternal.setFlag(true);

    // The requester must exist before the listeners below are added, since onReceiveMessage calls
    // it for three of the four event types.
    permissionRequester = new PermissionRequester(this);
    permissionRequester.registerCallbacks();
    VoiceRecordManager.getInstance().attach(activity);

    // Registered for the four JS-originated requests handled in onReceiveMessage.
    MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.RN_OPEN_CAMERA, this);
    MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.RN_OPEN_IMAGE_PICKER, this);
    MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.RN_CALL_CLOSE_UI, this);
    MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.RN_WRITE_STORAGE, this);

    if (components != null) {
      components.onActivityCreate(activity, savedInstanceState);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && "test".equals("production")) {
      if (!Settings.canDrawOverlays(activity)) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
        return;
      }
    }

    // Listens for broadcasts on the package-specific outside action; only type 1001 is handled and
    // forwarded as BIND_ACCOUNT_SUCCESS with a JSON payload holding a success boolean. A missing
    // type reads as -1 and a missing success extra as false.
    outsideReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        int type = intent.getIntExtra("type", -1);
        if (type == 1001) { // 绑定账号的结果
          boolean success = intent.getBooleanExtra("success", false);
          JSONObject jo = new JSONObject();
          try {
            jo.put("success", success);
          } catch (JSONException e) {
          }

          MessageDispatcher.getInstance().post(MessageEvent.MessageType.BIND_ACCOUNT_SUCCESS, jo);
        }
      }
    };

    activity.registerReceiver(outsideReceiver, new IntentFilter(activity.getPackageName() + ".lilith.outside"));
  }

  protected void onContextAttached(Context applicationContext){}

  /**
   * Forwarded only once init has built components.
   */
  public void onWindowFocusChanged(boolean hasFocus) {
    if (components != null) {
      components.onActivityWindowFocusChanged(getActivity(), hasFocus);
    }
  }

  /**
   * Both onStart and onResume post APP_DID_BECOME_ACTIVE, so listeners see it twice on a normal
   * start.
   */
  public void onStart() {
    MessageDispatcher.getInstance().post(MessageEvent.MessageType.APP_DID_BECOME_ACTIVE);
  }

  /**
   * Resumes the React host only when both an instance and an activity exist, passing no default
   * back-button handler.
   */
  public void onResume() {
    AppCompatActivity activity = getActivity();
    if (reactInstanceManager != null && activity != null) {
      reactInstanceManager.onHostResume(activity, null);
    }
    JsBundleLoadManager.getInstance().onResume();

    MessageDispatcher.getInstance().post(MessageEvent.MessageType.APP_DID_BECOME_ACTIVE);
  }

  /**
   * When the activity is finishing, the chat-closed notifications go out here, as in
   * hideReactView. ChatManager is marked inactive on every pause, not only when finishing.
   */
  public void onPause() {
    AppCompatActivity activity = getActivity();

    if (activity == null) {
      return;
    }

    if (activity.isFinishing()) {
      NativeNotifier.sendEmptyType4();
      ChatMessageBroker.getInstance().showUnreadNotification();
    }

    if (reactInstanceManager != null) {
      reactInstanceManager.onHostPause(activity);
    }
    VoiceRecordManager.getInstance().stopPlayVoice();
    JsBundleLoadManager.getInstance().onPause();
    ChatManager.getInstance().setActive(false);
    MessageDispatcher.getInstance().post(MessageEvent.MessageType.APP_WILL_RESIGN_ACTIVE);
  }

  /**
   * onStop posts APP_WILL_RESIGN_ACTIVE again after onPause already did.
   */
  public void onStop() {
    VoiceRecordManager.getInstance().stopPlayVoice();

    MessageDispatcher.getInstance().post(MessageEvent.MessageType.APP_WILL_RESIGN_ACTIVE);
  }

  /**
   * Undoes the registrations from onCreate. The flag is cleared and the voice queue stopped even
   * without an activity, while the receiver and callbacks can only be removed while the activity
   * is still reachable. The React instance gets onHostDestroy but is not destroyed here;
   * clearReactView does that.
   */
  public void onDestroy() {
    LilithChatInternal.setFlag(false);
    VoiceRecordManager.getInstance().quitActionQueue();
    final AppCompatActivity activity = getActivity();
    if (activity != null) {
      if (reactInstanceManager != null) {
        reactInstanceManager.onHostDestroy(activity);
      }
      activity.unregisterComponentCallbacks(memoryTrimCallbacks);

      if (outsideReceiver != null) {
        activity.unregisterReceiver(outsideReceiver);
        // Nulled so a second onDestroy does not unregister the same receiver again, which Android
        // rejects with an IllegalArgumentException.
        outsideReceiver = null;
      }
    }

    if (permissionRequester != null) {
      permissionRequester.unregisterCallbacks();
    }

    if (components != null) {
      components.onActivityDestroy(activity);
      // Only the camera listener is removed; the orientation and notch listeners added in init
      // stay registered.
      components.unregisterComponent(CameraApi.API, this);
    }
  }

  public void onNewIntent(Intent intent) {
  }

  /**
   * Packs request code, permissions and results into one Object[] payload for
   * REQUEST_PERMISSION_CALLBACK subscribers; the extra arguments go to MessageDispatcher.post as
   * given.
   */
  public void onViewRequestPermissionsResult(final int requestCode, final String permissions[],
                                             final int[] grantResults) {
    MessageDispatcher.getInstance().post(MessageEvent.MessageType.REQUEST_PERMISSION_CALLBACK,
        new Object[]{requestCode, permissions, grantResults}, 1, this);
  }

  /**
   * Components see the new configuration first, then the locale is reapplied.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    if (components != null) {
      components.onActivityConfigurationChanged(getActivity(), newConfig);
    }
    LilithChatInternal.applyLocale();
  }

  /**
   * While an instance and a non-GONE root view exist, back is handed to the React side through
   * ContainerSizeHelper. This class only ever sets the view VISIBLE or INVISIBLE, so a hidden view
   * still takes the back press; the listener path runs when there is no instance or no view.
   */
  public void onBackPressed() {
    if (reactInstanceManager != null) {
      TouchAreaRootView rootView = getReactRootView();
      if (rootView != null && rootView.getVisibility() != View.GONE) {
        ContainerSizeHelper.getInstance().handleBack();
        return;
      }
    }
    invokeDefaultBackEvent();
  }

  /**
   * The menu key opens developer options whenever an instance exists; true tells the caller the
   * key was consumed.
   */
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_MENU && reactInstanceManager != null) {
      reactInstanceManager.showDevOptionsDialog();
      return true;
    }

    return false;
  }

  /**
   * A cancelled album result returns before components see it; an OK album result and every other
   * request code, including REQUEST_CODE_FOR_TAKING_PHOTO, are passed on to components after the
   * switch.
   */
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_FOR_OPENING_ALBUM:
        if (resultCode != Activity.RESULT_OK) {
          return;
        }

        /**
         * 收到从相册中返回的结果
         */
        ThreadManager.execute(new Runnable() {
          @Override
          public void run() {
            // result_selected_images holds the chosen paths; each one becomes its own
            // SEND_IMAGE_DATA event, so two picked images post two events in order.
            List<String> files = data.getStringArrayListExtra("result_selected_images");

            if (files != null && files.size() > 0) {
              for (String file : files) {
                WritableMap writableMap = ReactMapFactory.createMap();
                if (writableMap != null) {
                  if (file != null) {
                    // width and height are added only when the size can be read, while path is
                    // always set; if createMap returns null, a null payload is posted for that
                    // file.
                    ImageSize size = BitmapUtils2.getImageSize(file);
                    if (size != null) {
                      writableMap.putInt("width", size.width);
                      writableMap.putInt("height", size.height);
                    }
                  }
                  writableMap.putString("path", file);
                }
                MessageDispatcher.getInstance().post(
                    MessageEvent.MessageType.SEND_IMAGE_DATA, writableMap);
              }
            }
          }
        });

        break;
    }

    if (components != null) {
      components.onActivityResult(getActivity(), requestCode, resultCode, data);
    }
  }

  /**
   * Posts to handler so the listener runs on the handler's looper after the current call returns;
   * with no listener set the back press is dropped.
   */
  public void invokeDefaultBackEvent() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (nativeEventListener != null) {
          nativeEventListener.onDefaultBackEventShouldBeHandled();
        }
      }
    });
  }

  /**
   * Turns JS requests into permission requests: camera uses code 1002, the image picker 1001 and
   * saving an image 1005. The URL is stored first because onRequestPermissionsResult runs later. A
   * close request only hides the view.
   */
  @Override
  public void onReceiveMessage(MessageEvent event) {
    if (event.type == MessageEvent.MessageType.RN_OPEN_CAMERA) {
      permissionRequester.requestPermissions(1002,
          new String[]{Manifest.permission.CAMERA});
    } else if (event.type == MessageEvent.MessageType.RN_OPEN_IMAGE_PICKER) {
      permissionRequester.requestPermissions(1001,
          new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
    } else if (event.type == MessageEvent.MessageType.RN_CALL_CLOSE_UI) {
      hideReactView();
    } else if (event.type == MessageEvent.MessageType.RN_WRITE_STORAGE) {
      pendingSaveImageUrl = (String) event.payload;
      permissionRequester.requestPermissions(1005,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }
  }

  @Override
  public Activity getOwnerActivity() {
    return getActivity();
  }

  /**
   * Supplies the explanation text for a request code; 1005 reuses the album message. Returns null
   * with no activity or for any other code, and that null then becomes the dialog or snackbar
   * message.
   */
  @Override
  public String onShowRationalDialog(int permissionRequestCode, String[] permissions) {
    AppCompatActivity activity = getActivity();

    if (activity == null) {
      return null;
    }

    String message = null;

    switch (permissionRequestCode) {
      case 1001:
        message = activity.getString(R.string.lilithchat_sdk_extension_menu_album_permission_explain);
        break;
      case 1002:
        message = activity.getString(R.string.lilithchat_sdk_extension_menu_camera_permission_explain);
        break;

      case 1005:
        message = activity.getString(R.string.lilithchat_sdk_extension_menu_album_permission_explain);
        break;
    }

    return message;
  }

  /**
   * Each case follows one scheme: granted starts the action; denied but not permanently shows a
   * non-cancellable dialog only when storageShowRational is true, whose OK re-requests on Android
   * M and later; denied permanently shows a snackbar whose action opens app settings. An empty
   * grantResults array does nothing.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, @NonNull final String permissions[],
                                         @NonNull final int[] grantResults,
                                         boolean permanentDenied, boolean storageShowRational) {
    final AppCompatActivity activity = getActivity();
    if (activity == null) {
      return;
    }

    switch (requestCode) {
      case 1002: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // With CAMERA granted the capture starts at once.
          startTakingPhoto();
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
          // Null permissions are enough here, since onShowRationalDialog only looks at the code.
          String message = onShowRationalDialog(requestCode, null);
          if (!permanentDenied) {
            if (storageShowRational) {
              AlertDialog dialog = new AlertDialog.Builder(getOwnerActivity())
                  .setCancelable(false)
                  .setMessage(message)
                  .setPositiveButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        permissionRequester.requestPermissionsWithRationale(
                            1002,
                            new String[]{
                                Manifest.permission.CAMERA
                            }, false);
                      }
                    }
                  })
                  .setNegativeButton(R.string.lilithchat_sdk_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                    }
                  })
                  .create();
              dialog.setCanceledOnTouchOutside(false);
              dialog.show();
            }

            // Returns whether or not the dialog was shown, so a non-permanent denial never reaches
            // the snackbar.
            return;
          }

          // Permanent denial: the system no longer shows its prompt, so the snackbar action sends
          // the user to app settings with code 1004.
          Snackbar snackbar = CommonUtil.showSnackbar(activity, message)
              .setAction(R.string.lilithchat_sdk_settings, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  permissionRequester.openAppSettings(1004);
                }
              })
              .setActionTextColor(
                  activity.getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));
          snackbar.getView()
              .setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));
          snackbar.show();
        }

        break;
      }

      case 1001: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Opens the picker with 1 and IMAGE_PICKER; its result comes back through
          // onActivityResult under REQUEST_CODE_FOR_OPENING_ALBUM.
          ImagePickerActivity.start(activity,
              1,
              ImagePickerActivity.PickerMode.IMAGE_PICKER, REQUEST_CODE_FOR_OPENING_ALBUM);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
          String message = onShowRationalDialog(requestCode, null);
          if (!permanentDenied) {
            if (storageShowRational) {
              AlertDialog dialog = new AlertDialog.Builder(getOwnerActivity())
                  .setCancelable(false)
                  .setMessage(message)
                  .setPositiveButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        permissionRequester.requestPermissionsWithRationale(
                            1001,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, false);
                      }
                    }
                  })
                  .setNegativeButton(R.string.lilithchat_sdk_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                    }
                  })
                  .create();
              dialog.setCanceledOnTouchOutside(false);
              dialog.show();
            }

            return;
          }

          Snackbar snackbar = CommonUtil.showSnackbar(activity, message)
              .setAction(R.string.lilithchat_sdk_settings, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // Storage settings use code 1003, shared with the write storage case below.
                  permissionRequester.openAppSettings(1003);
                }
              })
              .setActionTextColor(
                  activity.getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));
          snackbar.getView()
              .setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));
          snackbar.show();
        }
        break;
      }

      case 1005: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Uses the URL stored by the RN_WRITE_STORAGE event.
          saveImageToPictures(pendingSaveImageUrl);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
          String message = onShowRationalDialog(requestCode, null);
          if (!permanentDenied) {
            if (storageShowRational) {
              AlertDialog dialog = new AlertDialog.Builder(getOwnerActivity())
                  .setCancelable(false)
                  .setMessage(message)
                  .setPositiveButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        permissionRequester.requestPermissionsWithRationale(
                            1005,
                            new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, false);
                      }
                    }
                  })
                  .setNegativeButton(R.string.lilithchat_sdk_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                    }
                  })
                  .create();
              dialog.setCanceledOnTouchOutside(false);
              dialog.show();
            }

            return;
          }

          Snackbar snackbar = CommonUtil.showSnackbar(activity, message)
              .setAction(R.string.lilithchat_sdk_settings, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  permissionRequester.openAppSettings(1003);
                }
              })
              .setActionTextColor(
                  activity.getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));
          snackbar.getView()
              .setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));
          snackbar.show();
        }
        break;
      }
    }
  }
  /**
   * Starts a camera capture into pendingPhotoPath. Missing external storage only shows a toast,
   * and the capture goes ahead. The result later arrives in onPictureTaken, which reads the same
   * field.
   */
  public void startTakingPhoto() {
    AppCompatActivity activity = getActivity();
    if (activity == null) {
      return;
    }
    if (!StorageUtils.isExternalStorageAvailable()) {
      ToastHelper.showToast(activity.getString(R.string.lilithchat_sdk_sdcard_not_installed));
    }

    // A path left unconsumed by an earlier capture is reused rather than replaced.
    if (pendingPhotoPath == null) {
      pendingPhotoPath = StorageUtils.createPhotoOutputPath(activity);
    }

    CameraApi.CameraRequest request = new CameraApi.CameraRequest();
    request.quality = 80;
    request.outputPath = pendingPhotoPath;

    // Both limits take the longer screen side: a 1080 by 1920 display gives 1920 for width and
    // height, so either orientation fits. If the size reads as zero the limits stay unset.
    Point p = new Point();
    activity.getWindowManager().getDefaultDisplay().getSize(p);
    int size = Math.max(p.x, p.y);
    if (size > 0) {
      request.maxWidth = size;
      request.maxHeight = size;
    }

    if (components != null) {
      // Request code 2 identifies the capture; the third argument is CommonUtil.isHuaweiModel() as
      // given.
      components.getComponent(CameraApi.API).startCamera(REQUEST_CODE_FOR_TAKING_PHOTO, request, CommonUtil.isHuaweiModel());
    }
  }

  /**
   * Replaces the hit area of the current root view; a null area is ignored, and with no view the
   * value is not kept for later.
   */
  public void setTouchableArea(RectF touchableArea) {
    if (touchableArea != null) {
      TouchAreaRootView rootView = getReactRootView();
      if (rootView != null) {
        rootView.touchArea = touchableArea;
      }
    }
  }

  /**
   * Offers the portrait request to the listener first; when it returns true the activity is left
   * untouched, otherwise system bars are hidden and portrait is requested.
   */
  public void switchToPortrait() {
    boolean intercepted = false;
    if (orientationRequestListener != null) {
      intercepted = orientationRequestListener.onInterceptOrientationRequest(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    if (intercepted) {
      return;
    }

    AppCompatActivity activity = getActivity();

    if (activity != null) {
      hideSystemUI();
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  public void onRequestedOrientationChanged(final int requestedOrientation) {

  }

  @Override
  public void onDeviceOrientationChanged(int orientations) {
  }

  /**
   * Acts only when the activity's requested orientation differs from
   * LilithChatInternal.getNetworkType(). The device orientation, normalized below, is mapped
   * through LilithChatInternal.mapAccessType and offered to the listener; if not intercepted,
   * sensor landscape is requested whatever the device value was.
   */
  public void restoreOrientation() {
    AppCompatActivity activity = getActivity();
    if (activity == null) {
      return;
    }
    int originalOrientation = LilithChatInternal.getNetworkType();
    int requestedOrientation = activity.getRequestedOrientation();
    if (requestedOrientation != originalOrientation) {
      int deviceOrientation = 0;
      if (components != null) {
        // Without components the value stays 0.
        deviceOrientation = components.getComponent(OrientationApi.API).getDeviceOrientation();
      }
      // only 8 is passed on, every other value becomes 0
      if (deviceOrientation != 8) {
        deviceOrientation = 0;
      }

      boolean intercepted = false;

      if (orientationRequestListener != null) {
        intercepted = orientationRequestListener.onInterceptOrientationRequest(LilithChatInternal.mapAccessType(deviceOrientation));
      }

      if (intercepted) {
        return;
      }

      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
  }

  public void setOrientationRequestListener(LilithChat.OrientationRequestListener listener) {
    this.orientationRequestListener = listener;
  }

  /**
   * Names the saved copy after the last path segment with a lip_ prefix: photos/abc.jpg becomes
   * lip_abc.jpg in the public Pictures folder, and any query string in that segment stays in the
   * name. A URL without a slash saves nothing; one ending in a slash gives just lip_.
   */
  private void saveImageToPictures(String url) {
    int pos = url.lastIndexOf('/');
    if (pos == -1) {
      return;
    }
    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    // Creates the Pictures folder when it is missing.
    if (!dir.exists()) {
      dir.mkdirs();
    }
    File targetFile = new File(dir, "lip_" + url.substring(pos + 1));
    downloadImageToFile(url, targetFile);
  }

  /**
   * Downloads through Glide and registers the copy with MediaStore in a task given to
   * ThreadManager.execute; each outcome passes the saving, failed or saved string to Util.a with
   * the activity.
   */
  private void downloadImageToFile(final String url, final File targetFile) {
    ThreadManager.execute(new Runnable() {
      @Override
      public void run() {
        Activity activity = ReactViewManager.getInstance().getActivity();
        try {
          Util.a(activity, activity.getString(R.string.lilithchat_sdk_image_saving));
          // Integer.MIN_VALUE for both sizes is Glide's original-size value, and get() blocks this
          // task until the file is cached or the load fails.
          File file = Glide.with(activity).load(url).downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
          if (file == null || !file.exists()) {
            Util.a(activity, activity.getString(R.string.lilithchat_sdk_image_saving_failed));
            return;
          }

          // A false result from Util.a(file, targetFile) ends the task with the failed string.
          if (!Util.a(file, targetFile)) {
            Util.a(activity, activity.getString(R.string.lilithchat_sdk_image_saving_failed));
            return;
          }

          ContentValues values = new ContentValues();
          // currentTimeMillis gives milliseconds, and that is the value stored in DATE_TAKEN.
          long dateSeconds = System.currentTimeMillis();
          values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateSeconds);
          // The MIME type is image/jpeg whatever the downloaded format is.
          values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
          values.put(MediaStore.Images.ImageColumns.DATA, targetFile.getAbsolutePath());
          // A constraint failure on insert is ignored, and the saved string still follows.
          try {
            activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          } catch (SQLiteConstraintException e) {
            // ignore
          }
          Util.a(activity, activity.getString(R.string.lilithchat_sdk_image_saved));
        } catch (Exception e) {
          // Any other exception, including an interrupted or failed get(), reports the failed
          // string.
          e.printStackTrace();
          Util.a(activity, activity.getString(R.string.lilithchat_sdk_image_saving_failed));
        }
      }
    });
  }

  /**
   * Returns null when unbound or once the activity has been collected; callers must check.
   */
  public AppCompatActivity getActivity() {
    if (activityRef != null && activityRef.get() != null) {
      return activityRef.get();
    }

    return null;
  }

  /**
   * Null unbinds; any other activity replaces the previous binding.
   */
  private void setActivity(AppCompatActivity activity) {
    if (activity == null) {
      this.activityRef = null;
    } else {
      this.activityRef = new WeakReference<>(activity);
    }
  }

  public TouchAreaRootView getReactRootView() {
    if (reactRootViewRef != null && reactRootViewRef.get() != null) {
      return reactRootViewRef.get();
    }

    return null;
  }

  private void setReactRootView(TouchAreaRootView rootView) {
    if (rootView == null) {
      this.reactRootViewRef = null;
    } else {
      this.reactRootViewRef = new WeakReference<>(rootView);
    }
  }

  /**
   * Plain holder; this class never reads or writes it itself.
   */
  public JSONArray getImConnectionHistory() {
    return imConnectionHistory;
  }

  public void setImConnectionHistory(JSONArray imConnectionHistory) {
    this.imConnectionHistory = imConnectionHistory;
  }

  /**
   * Loads a JS bundle, builds the React instance from the builder it yields, then calls listener.
   * When an instance already exists it does nothing, not even the callback, so view creation in
   * createReactView depends on reactInstanceManager being null.
   */
  private void createReactInstance(final ReactInstanceCreateListener listener) {
    if (reactInstanceManager == null) {
      final AppCompatActivity activity = getActivity();
      JsBundleLoadManager.getInstance().prepare(activity);
      final BundleLoadParams loadParams = new BundleLoadParams();
      // The load parameters describe access type, SDK version, user, device and storage; userId
      // stays unset when no one is logged in and is otherwise the uid as a string.
      loadParams.accessType = AccessManager.getInstance().getAccessType();
      loadParams.sdkVersion = SdkSettings.getSdkVersion();
      UserInfo2 userInfo = SessionManager.getInstance().getCurrentUser();
      if (userInfo != null) {
        loadParams.userId = "" + userInfo.uid;
      }
      loadParams.androidId = DeviceUtil.getAndroidId(activity);
      loadParams.storagePath = LilithChatInternal.getStoragePath();
      loadParams.brand = Build.BRAND;
      loadParams.model = Build.MODEL;
      loadParams.osVersion = "" + Build.VERSION.SDK_INT;
      JsBundleLoadManager.getInstance().loadBundle(loadParams, new JsBundleLoadCallback() {
        @Override
        public void onBundleLoaded(ReactInstanceManagerBuilder builder, LoadedBundleInfo bundleInfo, boolean refreshDownload) {
          // bundleInfo is kept before the checks so its meta reaches buildInitialProps even when
          // no instance gets built.
          bundleLoadInfo = bundleInfo;
          final AppCompatActivity activity = getActivity();
          if (builder == null || activity == null) {
            return;
          }
          // Only a builder from a fresh download is configured here with application, activity,
          // the two packages and RESUMED state; otherwise the builder is built as received.
          if (refreshDownload) {
            builder.setApplication(activity.getApplication())
                .setCurrentActivity(activity)
                .addPackage(new MainReactPackageCompat(buildPackageConfig(activity)))
                .addPackage(new LilithReactPackage())
                .setInitialLifecycleState(LifecycleState.RESUMED);
          }

          // The checked library folder is put ahead of SoLoader's sources before build, so
          // libraries found there load first; an IOException is printed and the build goes on with
          // the default sources.
          if (soSource != null) {
            try {
              SoLoader.prependSoSource(soSource);
            }catch (IOException e) {
              e.printStackTrace();
            }
          }

          reactInstanceManager = builder.build();

          if (listener != null) {
            listener.onReactInstanceReady(reactInstanceManager);
          }
        }
      });
    }
  }

  /**
   * Gives Fresco a memory registry and fixed cache sizes: every trimmable Fresco registers lands
   * in memoryTrimmables, which memoryTrimCallbacks trims, and both cache suppliers return the same
   * constant MemoryCacheParams each time.
   */
  private MainPackageConfig buildPackageConfig(Activity activity) {
    ImagePipelineConfig imagePipelineConfig = ImagePipelineConfig.newBuilder(activity)
        .setMemoryTrimmableRegistry(new MemoryTrimmableRegistry() {
          @Override
          public void registerMemoryTrimmable(MemoryTrimmable trimmable) {
            // Locked on the set itself, the same lock onTrimMemory takes to copy it.
            synchronized (memoryTrimmables) {
              memoryTrimmables.add(trimmable);
            }
          }

          @Override
          public void unregisterMemoryTrimmable(MemoryTrimmable trimmable) {
            synchronized (memoryTrimmables) {
              memoryTrimmables.remove(trimmable);
            }
          }
        })
        .setBitmapMemoryCacheParamsSupplier(new Supplier() {
          @Override
          public Object get() {
            return getParams();
          }

          public MemoryCacheParams getParams() {
            return bitmapCacheParams;
          }
        })
        .setEncodedMemoryCacheParamsSupplier(new Supplier() {
          @Override
          public Object get() {
            return getParams();
          }

          public MemoryCacheParams getParams() {
            return  encodedCacheParams;
          }
        })
        .build();
    return new MainPackageConfig.Builder().setFrescoConfig(imagePipelineConfig).build();
  }

  public Components getComponents() {
    return components;
  }

  /**
   * Callback for createReactInstance; called once with the built instance, never when the builder
   * is null or an instance already exists.
   */
  private interface ReactInstanceCreateListener {
    void onReactInstanceReady(ReactInstanceManager instance);
  }

  /**
   * Margins in the order top, left, bottom, right, stored as given with no unit conversion.
   */
  public static class EdgeInsets {
    public int top;
    public int left;
    public int bottom;
    public int right;

    public EdgeInsets(int top, int left, int bottom, int right) {
      this.top = top;
      this.left = left;
      this.bottom = bottom;
      this.right = right;
    }
  }
  /**
   * Registered in onCreate and removed in onDestroy. It copies memoryTrimmables under the lock and
   * trims outside it, so registrations during a trim neither wait on the lock nor disturb the
   * iteration.
   */
  private final ComponentCallbacks2 memoryTrimCallbacks =
      new ComponentCallbacks2() {
        public void onTrimMemory(int level) {
          Set<MemoryTrimmable> copy;
          synchronized (memoryTrimmables) {
            copy = memoryTrimmables.isEmpty() ? null : new LinkedHashSet(memoryTrimmables);
          }
          if (copy != null) {
            Iterator iterator = copy.iterator();
            while (iterator.hasNext()) {
              MemoryTrimmable current = (MemoryTrimmable) iterator.next();
              if (current != null) {
                // Android trim levels map by threshold: 80, 60 and 40 become low memory in
                // background, 20 becomes app backgrounded, 15 and 10 become low memory in
                // foreground, and 5 becomes close to the heap limit.
                if (level >= 40) {
                  current.trim(MemoryTrimType.OnSystemLowMemoryWhileAppInBackground);
                } else if (level >= 20) {
                  current.trim(MemoryTrimType.OnAppBackgrounded);
                } else if (level >= 10) {
                  current.trim(MemoryTrimType.OnSystemLowMemoryWhileAppInForeground);
                } else {
                  current.trim(MemoryTrimType.OnCloseToDalvikHeapLimit);
                }
              }
            }
          }
        }

        public void onConfigurationChanged(Configuration config) {
        }

        public void onLowMemory() {
        }
      };
  /**
   * Insertion-ordered set of Fresco trimmables, so registering the same one twice keeps a single
   * entry.
   */
  private final Set<MemoryTrimmable> memoryTrimmables = new LinkedHashSet();

  /**
   * Arguments follow Fresco's MemoryCacheParams order: cache bytes, cache entries, eviction queue
   * bytes, eviction queue entries, largest entry bytes. Here 31457280 bytes is 30 MiB with up to
   * 120 entries, and 512000 bytes is 500 KiB per entry at most.
   */
  private final MemoryCacheParams bitmapCacheParams = new MemoryCacheParams(
      31457280,
      120,
      31457280,
      120,
      512000);

  /**
   * Encoded cache: 20971520 bytes is 20 MiB with up to 100 entries, and 409600 bytes is 400 KiB
   * per entry at most.
   */
  private final MemoryCacheParams encodedCacheParams = new MemoryCacheParams(
      20971520,
      100,
      20971520,
      100,
      409600);

  /**
   * Assembles the props given to React: base keys on every call, then screenName and screenProps
   * chosen from the UI type in args. It reads the bound activity's window for layout direction, so
   * an activity must be bound. A parse error is printed and the props built so far are returned,
   * which in most branches means no screenName.
   */
  private Bundle buildInitialProps(Bundle args) {
    Bundle bundle = new Bundle();

    UserInfo2 userInfo = SessionManager.getInstance().getCurrentUser();
    if (userInfo != null) {
      bundle.putBundle("userInfo", RnBundleConverter.toBundle(userInfo.toMap()));
    }
    if (RNConfigWrapper.getConfig() != null) {
      bundle.putBundle("config", RnBundleConverter.toBundle(RNConfigWrapper.getConfig()));
    }
    Log.e("ReactViewManager", "RNConfigWrapper.getConfig():" + RNConfigWrapper.getConfig());
    if (bundleLoadInfo != null && bundleLoadInfo.meta != null) {
      bundle.putBundle("meta", RnBundleConverter.toBundle(bundleLoadInfo.meta));
    }
    // Put only when the converter yields a bundle.
    Bundle safaAreaInsets = RnBundleConverter.toBundle(OrientationManager.getInstance().getSafeAreaInsets());
    if (safaAreaInsets != null) {
      bundle.putBundle("safeAreaInsets", safaAreaInsets);
    }
    bundle.putString("orientation", OrientationManager.getInstance().orientation);
    bundle.putString("actualOrientation", OrientationManager.getInstance().getActualOrientation());
    // configOrientation is portrait when LilithChatInternal.getNetworkType() equals
    // Configuration.ORIENTATION_PORTRAIT, and landscape otherwise.
    bundle.putString("configOrientation", LilithChatInternal.getNetworkType() == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape");
    int layoutDirection = ViewCompat.getLayoutDirection(getActivity().getWindow().getDecorView());
    bundle.putBoolean("rtl", layoutDirection == ViewCompat.LAYOUT_DIRECTION_RTL);
    bundle.putBoolean("isPad", false);
    Bundle uiEdgeInsets = new Bundle();
    uiEdgeInsets.putInt("top", edgeInsets.top);
    uiEdgeInsets.putInt("left", edgeInsets.left);
    uiEdgeInsets.putInt("bottom", edgeInsets.bottom);
    uiEdgeInsets.putInt("right",  edgeInsets.right);
    bundle.putBundle("uiEdgeInsets", uiEdgeInsets);
    // Bytes to MiB: 4294967296 bytes of RAM gives 4096; with no activity getTotalRAM returns 0.
    bundle.putInt("systemMemSize", (int)(getTotalRAM() / 1024 / 1024));
    if (args == null) {
      return bundle;
    }

    try {
      /**
       * 初始化到聊天页，或者联系人页
       */
      int cmdType = args.getInt(KEY_NAVIGATE_TO_LILITH_CHAT_UI_TYPE);
      // A missing type reads as 0 and matches no branch, leaving only base props. Types 1, 2, 3, 4
      // and 8 open Chat with msgType 1, 2, 3, 4 and 5 in turn; target_id defaults to 0 and
      // msg_index to -1.
      if (cmdType == 1
          || cmdType == 2
          || cmdType == 3
          || cmdType == 4
          || cmdType == 8
          ) {
        // new JSONObject throws on a null or malformed param string, which skips every put below.
        JSONObject jobj = new JSONObject(args.getString(KEY_NAVIGATE_TO_LILITH_CHAT_UI_PARAM));

        long targetId = jobj.optLong("target_id");
        long msgIndex = jobj.optLong("msg_index", -1);
        int msgType;

        if (cmdType == 1) {
          msgType = 1;
        } else if (cmdType == 3) {
          msgType = 3;
        } else if (cmdType == 4) {
          msgType = 4;
        } else if (cmdType == 8) {
          msgType = 5;
        } else {
          msgType = 2;
        }
        bundle.putString("screenName", "Chat");
        Bundle props = new Bundle();
        props.putInt("msgType", msgType);
        props.putLong("targetId", targetId);
        props.putLong("msgIndex", msgIndex);

        bundle.putBundle("screenProps", props);
      } else if (cmdType == 9) {
        // Type 9 only names Profile and sends no screenProps.
        bundle.putString("screenName", "Profile");
      } else if (cmdType == 6) {
        // Types 6 and 7 both open ChatInfo with msgType 2; from is 0 for type 6, which also passes
        // request_source, and 1 for type 7.
        JSONObject jobj = new JSONObject(args.getString(KEY_NAVIGATE_TO_LILITH_CHAT_UI_PARAM));
        long targetId = jobj.optLong("target_id");
        int requestSource = jobj.optInt("request_source");
        bundle.putString("screenName", "ChatInfo");
        Bundle props = new Bundle();
        props.putLong("targetId", targetId);
        props.putInt("msgType", 2);
        props.putInt("from", 0);
        props.putInt("requestSource", requestSource);
        bundle.putBundle("screenProps", props);
      } else if (cmdType == 7) {
        JSONObject jobj = new JSONObject(args.getString(KEY_NAVIGATE_TO_LILITH_CHAT_UI_PARAM));
        long targetId = jobj.optLong("target_id");
        bundle.putString("screenName", "ChatInfo");
        Bundle props = new Bundle();
        props.putLong("targetId", targetId);
        props.putInt("msgType", 2);
        props.putInt("from", 1);
        bundle.putBundle("screenProps", props);
      } else if (cmdType == 1001) {
        // Type 1001 opens SelectShareTarget. contentType and extArray are required: getInt and
        // getJSONArray throw when they are missing, and then no screenName is set.
        JSONObject jobj = new JSONObject(args.getString(KEY_NAVIGATE_TO_LILITH_CHAT_UI_PARAM));
        int contentType = jobj.getInt("contentType");
        JSONArray extArray = jobj.getJSONArray("extArray");
        if (contentType == 10) {
          int otherTargetType = jobj.getInt("otherTargetType");
          // otherTargetType 1 shows both lists, 2 only private, 3 only custom groups, and any
          // other value neither.
          boolean showPrivate =
              otherTargetType == 1 || otherTargetType == 2 ? true : false;
          boolean showCustomGroup =
              otherTargetType == 1 || otherTargetType == 3 ? true : false;
          // isMentionAll is required in this branch; targetIdList is optional and, when present,
          // each entry becomes a decimal string, with a non-numeric entry becoming 0.
          boolean mentionAll = jobj.getBoolean("isMentionAll");
          JSONArray shareTargetArray = jobj.optJSONArray("targetIdList");
          ArrayList<String> shareTargetList = null;
          if (shareTargetArray != null) {
            shareTargetList = new ArrayList<String>();
            for (int i = 0; i < shareTargetArray.length(); i++) {
              long targetId = shareTargetArray.optLong(i);
              shareTargetList.add(String.valueOf(targetId));
            }
          }

          bundle.putString("screenName", "SelectShareTarget");
          Bundle props = new Bundle();
          props.putInt("contentType", contentType);
          props.putBoolean("showPrivate", showPrivate);
          props.putBoolean("showCustomGroup", showCustomGroup);
          props.putBoolean("mentionAll", mentionAll);
          // shareTargetArray is null when targetIdList was absent.
          props.putStringArrayList("shareTargetArray", shareTargetList);
          // extArray goes over as its JSON text, not as a nested bundle.
          props.putString("extArray", extArray.toString());
          bundle.putBundle("screenProps", props);
        } else {
          bundle.putString("screenName", "SelectShareTarget");
          Bundle props = new Bundle();
          props.putInt("contentType", contentType);
          props.putString("extArray", extArray.toString());
          bundle.putBundle("screenProps", props);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return bundle;
  }

  /**
   * Posts the captured photo the same way as an album pick, as one SEND_IMAGE_DATA event with
   * width, height and path. It reads pendingPhotoPath instead of request and clears it, so the
   * next startTakingPhoto creates a new path; when the field is already null nothing is posted.
   */
  @Override
  public void onPictureTaken(CameraApi.CameraRequest request) {
    ThreadManager.execute(new Runnable() {
      @Override
      public void run() {
        List<String> files;
        if (pendingPhotoPath != null) {
          files = new ArrayList<>();
          files.add(pendingPhotoPath);
          pendingPhotoPath = null;
        } else {
          files = null;
        }
        if (files != null && files.size() > 0) {
          for (String file : files) {
            WritableMap writableMap = ReactMapFactory.createMap();
            if (writableMap != null) {
              if (file != null) {
                ImageSize size = BitmapUtils2.getImageSize(file);
                if (size != null) {
                  writableMap.putInt("width", size.width);
                  writableMap.putInt("height", size.height);
                }
              }
              writableMap.putString("path", file);
            }
            MessageDispatcher.getInstance().post(
                MessageEvent.MessageType.SEND_IMAGE_DATA, writableMap);
          }
        }
      }
    });
  }

  @Override
  public void onPictureTakeFail(int code, CameraApi.CameraRequest request) {
  }

  /**
   * Camera open and error details go to ErrorLogger.broadcastLog, while closing only calls logInfo
   * under the same open-camera tag.
   */
  @Override
  public void onCameraOpened(CameraApi.CameraConfigs configs) {
    ErrorLogger.broadcastLog("llc_log_type_info_open_camera", configs.toString());
  }

  @Override
  public void onCameraClosed() {
    ErrorLogger.logInfo("llc_log_type_info_open_camera");

  }

  @Override
  public void onCameraError(String errorMessage) {
    ErrorLogger.broadcastLog("llc_log_type_info_camera_error", errorMessage);
  }

  /**
   * Requests immersive sticky full screen on KitKat and later, where
   * SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists; older versions keep their bars. The flags hide both
   * status and navigation bars while keeping the layout stable, and bars shown by a swipe hide
   * again by themselves.
   */
  public void hideSystemUI() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      ThreadManager.post(new Runnable() {
        @Override
        public void run() {
          Activity activity = getActivity();
          if (activity == null) {
            return;
          }
          Window window = activity.getWindow();
          if (window != null) {
            View rootView = window.getDecorView();
            if (rootView != null) {
              rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                  | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
              );
            }
          }
        }
      });
    }
  }
  /**
   * Total device memory in bytes from ActivityManager.MemoryInfo.totalMem, or 0 without an
   * activity or service.
   */
  public long getTotalRAM() {
    Activity activity = getActivity();
    if (activity == null) {
      return 0;
    }
    ActivityManager activityManager = (ActivityManager) activity
        .getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager != null) {
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      activityManager.getMemoryInfo(mi);
      long totalRam = mi.totalMem;
      return totalRam;
    } else {
      return 0;
    }
  }
  public Set<String> getDisabledBrands() {
    return null;
  }

  /**
   * Only portrait and landscape are forwarded; any other value, such as ORIENTATION_UNDEFINED, is
   * ignored.
   */
  @Override
  public void onConfigurationOrientationChanged(int orientation) {
    switch (orientation) {
      case Configuration.ORIENTATION_PORTRAIT:
        OrientationManager.getInstance().setPortraitOrientation();
        break;
      case Configuration.ORIENTATION_LANDSCAPE:
        OrientationManager.getInstance().setLandscapeOrientation();
        break;
    }
  }

  @Override
  public void onActualOrientationChanged(int orientation) {
    OrientationManager.getInstance().setActualOrientation(orientation);
  }

  /**
   * Stores rect for the safeAreaInsets prop built in buildInitialProps.
   */
  @Override
  public void onSafeAreaInsetsChanged(Rect rect, List<Rect> list) {
    OrientationManager.getInstance().setSafeAreaInsets(rect);
  }

  /**
   * Root view that accepts touches only inside touchArea, in view coordinates with inclusive
   * edges. The default runs from 0,0 to Float.MAX_VALUE, so every touch is accepted until
   * setTouchableArea narrows it. Returning false lets the parent offer the touch to views beneath,
   * so content under the overlay stays usable.
   */
  public static class TouchAreaRootView extends ReactRootView {
    private RectF touchArea = new RectF(0, 0, Float.MAX_VALUE, Float.MAX_VALUE);

    public TouchAreaRootView(Context context) {
      super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
      float x = ev.getX();
      float y = ev.getY();

      // touches outside the touchable area are not handled
      if (x >= touchArea.left && x <= touchArea.right && y >= touchArea.top && y <= touchArea.bottom) {
        return super.dispatchTouchEvent(ev);
      }

      return false;
    }

    /**
     * super sets the measured size first, so ContainerSizeHelper reads the new dimensions on every
     * measure pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);

      ContainerSizeHelper.getInstance().updateSize();
    }
  }
}
