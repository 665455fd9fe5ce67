/*
 * Exposes to JavaScript, under the module name returned by getName, a set of calls that forward
 * chat events to NativeNotifier or ChatMessageBroker. Each method converts its bridge arguments to
 * native types and hands them to one native call. It then resolves its promise with true, so the
 * JS side only learns that the call was made. Numeric ids come in as doubles and are narrowed to
 * long before use.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.react.util.JsonConverter;
import sh.lilith.lilithchat.sdk.NativeNotifier;

public class RNNotifierWrapper extends ReactContextBaseJavaModule {

    public RNNotifierWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void notifyForReceivingMessageNormal(ReadableMap map, String message, String softMsg, boolean isHit, Promise promise) {
        // The message object starts empty and is filled from the JS map, so its fields hold
        // whatever fromMap reads from the keys present.
        ChatMessage chatMsg = new ChatMessage();
        chatMsg.fromMap(map);
        NativeNotifier.sendConversationMessage(chatMsg, message, softMsg, isHit);
        promise.resolve(true);
    }

    @ReactMethod
    public void notifyForReceivingMessageAddFriendRequest(double uid, String nickname, String portraitUri, String md5, Promise promise) {
        // JS numbers arrive as double, and the cast to long drops any fraction, so 1234.9 becomes
        // 1234.
        NativeNotifier.sendPrivateMessage((long) uid, nickname, portraitUri, md5);
        promise.resolve(true);
    }

    @ReactMethod
    public void notifyForReceivingMessageBecomeFriend(double uid, String nickname, String portraitUri, String contactType, Promise promise) {
        NativeNotifier.sendSecondaryMessage((long) uid, nickname, portraitUri, contactType);
        promise.resolve(true);
    }

    @ReactMethod
    public void notifyForUnreadMessageCount(int badgeNum, Promise promise) {
        NativeNotifier.sendUnreadSummary(badgeNum);
        promise.resolve(true);
    }

    @ReactMethod
    public void notifyUnreadMessageCount(Promise promise) {
        ChatMessageBroker.getInstance().showUnreadNotification();
        promise.resolve(true);
    }

    @ReactMethod
    public void notifyForOpeningCustomerService(Promise promise) {
        NativeNotifier.sendEmptyType3();
        promise.resolve(true);
    }

    @ReactMethod
    public void notifyForLilithChatUIEntering(Promise promise) {
        NativeNotifier.sendEmptyType5();
        promise.resolve(true);
    }

    @ReactMethod
    public void notifyForLilithChatUIQuitting(Promise promise) {
        NativeNotifier.sendEmptyType4();
        promise.resolve(true);
    }

    @ReactMethod
    public void notifyForChatSelectCommand(String command_str, String id, String ext_content, Promise promise) {
        // The three strings are wrapped in one JSON object and sent as text. If a put throws, the
        // exception is only printed and whatever was already put is still sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("command_str", command_str);
            jsonObject.put("id", id);
            jsonObject.put("ext_content", ext_content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NativeNotifier.sendRawContent(jsonObject.toString());
        promise.resolve(true);
    }

    @ReactMethod
    public void notifyForLocationSelected(String locationStr, Promise promise) {
        NativeNotifier.sendExtensionContent(locationStr);
        promise.resolve(true);
    }

    @ReactMethod
    public void notifyForGameShareCard(double mTarId, int mChatType, ReadableMap map, Promise promise) {
        try {
            // The share card map is turned into JSON before sending. If the conversion fails, the
            // send is skipped, the exception is printed, and the promise still resolves true.
            NativeNotifier.sendShareMessage((long) mTarId, mChatType, JsonConverter.toJsonObject(map));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        promise.resolve(true);
    }

    @Override
    public String getName() {
        return "LLCNotifier";
    }
}
