/*
 * Collects miscellaneous helpers called from JavaScript under the LLCUtils name. They cover view
 * and orientation control through ReactViewManager, text helpers, event posts through
 * MessageDispatcher, notifications through NativeNotifier, gift counters, local preferences and
 * image cache upkeep. Methods that take a Promise resolve it with a result, while those without
 * one return nothing to JS. Several calls hop threads through ThreadManager, and numeric ids from
 * JS arrive as doubles and are narrowed to long.
 */
package sh.lilith.lilithchat.react.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.view.View;

import com.bumptech.glide.Glide;
import com.facebook.cache.disk.FileCache;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONException;

import sh.lilith.lilithchat.common.db.ShareMessageDao;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.filter.SensitiveWordFilter;
import sh.lilith.lilithchat.common.notify.DiagnoseManager;
import sh.lilith.lilithchat.common.notify.SdkPreferences;
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.util.ClipboardUtil;
import sh.lilith.lilithchat.lib.util.CommonUtil;
import sh.lilith.lilithchat.lib.util.PinyinUtil;
import sh.lilith.lilithchat.lib.util.SpannableUtil;
import sh.lilith.lilithchat.lib.util.TimeAgoUtils;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.react.util.JsonConverter;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.sdk.UserSync;

public class RNUtils extends ReactContextBaseJavaModule {
    public RNUtils(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void isRootViewVisible(Promise promise) {
        // The root view may not exist yet, and with none the answer is false. Only VISIBLE counts,
        // so INVISIBLE and GONE also resolve false.
        View rootView = ReactViewManager.getInstance().getReactRootView();
        if (rootView != null) {
            int visible = rootView.getVisibility();
            promise.resolve(visible == View.VISIBLE);
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void getTimeAgo(double timePeriod, Promise promise) {
        // The JS double is narrowed to long, dropping any fraction, before formatting.
        String timeAgo = TimeAgoUtils.format((long) timePeriod);
        promise.resolve(timeAgo);
    }

    @ReactMethod
    public void pinyin(String currentName, Promise promise) {
        String pinyin = PinyinUtil.toPinyin(currentName);
        promise.resolve(pinyin);
    }

    @ReactMethod
    public void closeUI() {
        MessageDispatcher.getInstance().post(MessageEvent.MessageType.RN_CALL_CLOSE_UI);
    }

    @ReactMethod
    public void setTouchableArea(float x, float y, float width, float height) {
        ReactApplicationContext context = getReactApplicationContext();
        // The rectangle arrives in dp as an origin plus a size. Right and bottom are summed in dp
        // before each edge is converted to pixels, so for x 10, y 20, width 100 and height 50 the
        // dp corners are (10, 20) and (110, 70).
        RectF rectF = new RectF(CommonUtil.dpToPx(context, x),
                CommonUtil.dpToPx(context, y),
                CommonUtil.dpToPx(context, x + width),
                CommonUtil.dpToPx(context, y + height));
        ReactViewManager.getInstance().setTouchableArea(rectF);
    }

    @ReactMethod
    public void switchToPortrait() {
        ReactViewManager.getInstance().switchToPortrait();
    }

    @ReactMethod
    public void restoreOrientation() {
        ReactViewManager.getInstance().restoreOrientation();
    }

    @ReactMethod
    public void copyToClipboard(String msg) {
        ClipboardUtil.copy(SpannableUtil.toPlainText(msg));
    }

    @ReactMethod
    public void toast(final String msg) {
        // The toast is shown from a runnable posted through ThreadManager rather than directly on
        // the bridge thread that invokes this method.
        ThreadManager.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showToast(msg);
            }
        });
    }

    @ReactMethod
    public void notifyUserAvatarClicked(double athorUid) {
        NativeNotifier.sendUidRequest((long)athorUid);
    }

    @ReactMethod
    public void notifyAllianceClicked(double licenseId) {
        NativeNotifier.sendTargetIdRequest((long)licenseId);
    }

    @ReactMethod
    public void invokeDefaultBackEvent() {
        ReactViewManager.getInstance().invokeDefaultBackEvent();
    }

    @ReactMethod
    public void saveImage(String image) {
        // The image value is passed as the event payload, and the save itself is done by whichever
        // listener handles RN_WRITE_STORAGE.
        MessageDispatcher.getInstance().post(MessageEvent.MessageType.RN_WRITE_STORAGE, image);
    }

    @ReactMethod
    public void loadChatMessage(double gid) {
        UserSync.fetchChatList((long) gid);
    }

    @ReactMethod
    public void hideSystemUI() {
        ReactViewManager.getInstance().hideSystemUI();
    }

    @ReactMethod
    public void loadImConnectionHistory(Promise promise) {
        // If converting the history to a bridge array fails, the promise resolves null instead of
        // rejecting.
        JSONArray jsonArray = ReactViewManager.getInstance().getImConnectionHistory();
        try {
            promise.resolve(JsonConverter.toWritableArray(jsonArray));
        } catch (JSONException e) {
            promise.resolve(null);
        }
    }

    /**
     * Name of the SharedPreferences file that holds the account binding flags read below.
     */
    private static final String USER_BIND_INFO = "com.galnotra.lilithsdk.user_bind_info";

    @ReactMethod
    public void loadUserAccountInfo(Promise promise){
        ReactApplicationContext context = getReactApplicationContext();
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(USER_BIND_INFO, Context.MODE_PRIVATE);
            // Absent keys give the defaults. A user with no stored flags is treated as a guest
            // that is not identified, has no bound mobile and is not domestic.
            boolean isGuest = sp.getBoolean("isGuest", true);
            boolean isIdentified = sp.getBoolean("isIdentified", false);
            boolean isBindMobile = sp.getBoolean("isBindMobile", false);
            boolean isDomestic = sp.getBoolean("isDomestic", false);
            WritableMap map = ReactMapFactory.createMap();
            if (map == null) {
                return;
            }
            map.putBoolean("isGuest", isGuest);
            map.putBoolean("isIdentified", isIdentified);
            map.putBoolean("isBindMobile", isBindMobile);
            map.putBoolean("isDomestic", isDomestic);
            promise.resolve(map);
        }
    }

    @ReactMethod
    public void startBind(){
        ReactApplicationContext context = getReactApplicationContext();
        if (context != null) {
            // The action string is the host app's package name followed by a fixed suffix, and the
            // intent carries type 1000 as an extra.
            String action = context.getPackageName() + ".lilith.outside";
            Intent intent = new Intent(action);
            intent.putExtra("type", 1000);
            context.sendBroadcast(intent);
        }
    }

    @ReactMethod
    public void notifySendGiftClicked() {
        NativeNotifier.sendEmptyType16();
    }

    @ReactMethod
    public void notifyGiftCollectClicked() {
        NativeNotifier.sendAllShareMessages();
    }

    @ReactMethod
    public void notifySendGiftClickedInChannel(double tar_id, int chat_type) {
        NativeNotifier.sendChatTypeRequest((long)tar_id, chat_type);
    }

    @ReactMethod
    public void notifyGiftCollectClickedInChannel(double tar_id, int chat_type) {
        NativeNotifier.sendShareMessagesForChat((long)tar_id, chat_type);
    }

    @ReactMethod
    public void getUnreadGiftCount(Promise promise) {
        // Pending share messages are counted only when the offline setting is on; otherwise the
        // count is reported as 0 without touching the database. The retryCount setting is passed
        // along to the count query.
        if (SdkSettings.getInstance().offline) {
            int count = ShareMessageDao.countPendingShareMessages(SdkSettings.getInstance().retryCount);
            promise.resolve(count);
        } else {
            promise.resolve(0);
        }
    }

    @ReactMethod
    public void getUnreadGiftCountInChannel(double tar_id, int chat_type, Promise promise) {
        if (SdkSettings.getInstance().offline) {
            // Follows the same rule as getUnreadGiftCount, but narrowed to one channel by the
            // target id (cast from double to long) and the chat type.
            int count = ShareMessageDao.countPendingShareMessagesByChannel(SdkSettings.getInstance().retryCount, (long)tar_id, chat_type);
            promise.resolve(count);
        } else {
            promise.resolve(0);
        }
    }

    @ReactMethod
    public void replaceShieldeWords(String content, Promise promise) {
        content = SensitiveWordFilter.getInstance().filter(content);
        promise.resolve(content);
    }

    @ReactMethod
    public void notifyForPlaySoundEffect(String effectUrl){
        NativeNotifier.sendSoundEffect(effectUrl);
    }

    @ReactMethod
    public void startDiagnose(){
        // getInstance is checked for null before use, so with no manager the call does nothing.
        if(DiagnoseManager.getInstance() != null){
            DiagnoseManager.getInstance().startDiagnose();
        }
    }

    @ReactMethod
    public void stopDiagnose(){
        if(DiagnoseManager.getInstance() != null){
            DiagnoseManager.getInstance().stopDiagnose();
        }
    }

    @ReactMethod
    public void clearImageCache(final Promise promise) {
        // Glide requires clearMemory on the main thread and clearDiskCache off it, so the two
        // clears are dispatched separately. The promise resolves once the disk cache and the
        // Fresco caches are cleared, without waiting for the memory clear.
        ThreadManager.post(new Runnable() {
            @Override
            public void run() {
                Glide.get(getReactApplicationContext()).clearMemory();
            }
        });
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                Glide.get(getReactApplicationContext()).clearDiskCache();
                Fresco.getImagePipeline().clearCaches();
                promise.resolve(true);
            }
        });
    }

    /*
        获取app层配置
     */
    @ReactMethod
    public void getAppConfig(Promise promise) {
        Context context = LilithChatInternal.getContext();
        if (context != null) {
            // The text size defaults to 1 when nothing has been stored, and with no context the
            // promise resolves null.
            int textSize = SdkPreferences.getPreferences(context).getInt("llc_text_size", 1);
            promise.resolve(textSize);
        } else {
            promise.resolve(null);
        }
    }

    /*
        修改app层配置
     */
    @ReactMethod
    public void setAppConfig(int textSize, Promise promise) {
        Context context = LilithChatInternal.getContext();
        // apply writes asynchronously, so the promise can resolve before the value reaches disk.
        // With no context nothing is saved, but the promise still resolves null.
        if (context != null) {
            SdkPreferences.getPreferences(context)
                    .edit()
                    .putInt("llc_text_size", textSize)
                    .apply();
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void getCachedImageSize(final Promise promise) {
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                long size = 0;
                // If Fresco was never initialized, the size stays 0. Otherwise the main disk cache
                // is first trimmed to its minimum, so the reported size is measured after
                // trimming.
                if (Fresco.hasBeenInitialized()) {
                    FileCache fileCache = Fresco.getImagePipelineFactory().getMainFileCache();
                    fileCache.trimToMinimum();
                    size = fileCache.getSize();
                }
                // The long size is sent as a double because the bridge carries numbers as doubles
                // and cannot carry a long.
                promise.resolve((double) size);
            }
        });
    }

    @Override
    public String getName() {
        return "LLCUtils";
    }
}
