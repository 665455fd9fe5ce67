/*
 * Translates internal message events into integer type codes and forwards them, with their
 * payload, to JavaScript as "LLCMsgQCallEvent" device events through the React context held by
 * BaseEventEmitter. Callers reach the shared instance through getInstance and call emitMsgEvent.
 * Nothing is sent while isAvailable is false, and any event kind without a branch here is dropped
 * without notice.
 */
package sh.lilith.lilithchat.react.common;

import static sh.lilith.lilithchat.react.common.MsgEventTypes.*;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.events.MessageEvent.MessageType;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class MsgEventEmitter extends BaseEventEmitter {

    /**
     * Eagerly built shared instance returned by getInstance.
     */
    private static final MsgEventEmitter instance = new MsgEventEmitter();

    public static MsgEventEmitter getInstance() {
        return instance;
    }

    /**
     * The checks run in order: availability first, then the type mapping, then map creation, and a
     * failure at any step sends nothing. data is handed to ReactMapFactory.putValue under "data"
     * and is not otherwise inspected here.
     */
    public void emitMsgEvent(MessageEvent.MessageType event, Object data) {
        if (!isAvailable()) {
            return;
        }

        int type;
        // Each branch compares enum constants by identity and picks the MsgEventTypes constant of
        // the same name. A new MessageType reaches JavaScript only after a branch is added here
        // and a matching constant exists; a null event matches no branch.
        if (event == MessageType.RECEIVE_NEW_MESSAGE) {
            type = MSG_TYPE_RECEIVE_NEW_MESSAGE;
        } else if (event == MessageType.RECEIVE_NEW_MESSAGE_LIST) {
            type = MSG_TYPE_RECEIVE_NEW_MESSAGE_LIST;
        } else if (event == MessageType.UPDATE_USER_INFO) {
            type = MSG_TYPE_UPDATE_USER_INFO;
        } else if (event == MessageType.RN_OPEN_IMAGE_PICKER) {
            type = MSG_TYPE_RN_OPEN_IMAGE_PICKER;
        } else if (event == MessageType.RN_OPEN_CAMERA) {
            type = MSG_TYPE_RN_OPEN_CAMERA;
        } else if (event == MessageType.USER_AVATAR_UPDATED) {
            type = MSG_TYPE_USER_AVATAR_UPDATED;
        } else if (event == MessageType.RECEIVED_NEW_CONVERSATION_MESSAGE) {
            type = MSG_TYPE_RECEIVED_NEW_CONVERSATION_MESSAGE;
        } else if (event == MessageType.SEND_IMAGE_DATA) {
            type = MSG_TYPE_SEND_IMAGE_DATA;
        } else if (event == MessageType.SEND_IMAGE_POST_FINISHED) {
            type = MSG_TYPE_SEND_IMAGE_POST_FINISHED;
        } else if (event == MessageType.SEND_CHAT_MSG_SUCCEED) {
            type = MSG_TYPE_SEND_CHAT_MSG_SUCCEED;
        } else if (event == MessageType.SEND_CHAT_MSG_FAILED) {
            type = MSG_TYPE_SEND_CHAT_MSG_FAILED;
        } else if (event == MessageType.RECEIVED_NEW_FRIEND_REQUEST) {
            type = MSG_TYPE_RECEIVED_NEW_FRIEND_REQUEST;
        } else if (event == MessageType.CONTACT_LIST_CHANGED) {
            type = MSG_TYPE_CONTACT_LIST_CHANGED;
        } else if (event == MessageType.USER_BASIC_INFO_UPDATED) {
            type = MSG_TYPE_USER_BASIC_INFO_UPDATED;
        } else if (event == MessageType.USER_BASIC_INFO_LIST_UPDATED) {
            type = MSG_TYPE_USER_BASIC_INFO_LIST_UPDATED;
        } else if (event == MessageType.GROUP_MEMBER_INFO_UPDATED) {
            type = MSG_TYPE_GROUP_MEMBER_INFO_UPDATED;
        } else if (event == MessageType.GROUP_MEMBER_INFO_LIST_UPDATED) {
            type = MSG_TYPE_GROUP_MEMBER_INFO_LIST_UPDATED;
        } else if (event == MessageType.REFRESH_CONVERSATION_MESSAGE_LIST) {
            type = MSG_TYPE_REFRESH_CONVERSATION_MESSAGE_LIST;
        } else if (event == MessageType.SEND_CHAT_MSG_START_RESENDING) {
            type = MSG_TYPE_SEND_CHAT_MSG_START_RESENDING;
        } else if (event == MessageType.UPDATE_GROUP_UI_CONFIG) {
            type = MSG_TYPE_UPDATE_GROUP_UI_CONFIG;
        } else if (event == MessageType.UPDATE_CHAT_UI_CONFIG) {
            type = MSG_TYPE_UPDATE_CHAT_UI_CONFIG;
        } else if (event == MessageType.NETWORK_STATE_CONNECTED) {
            type = MSG_TYPE_NETWORK_STATE_CONNECTED;
        } else if (event == MessageType.NETWORK_STATE_CONNECT_FAILED) {
            type = MSG_TYPE_NETWORK_STATE_CONNECT_FAILED;
        } else if (event == MessageType.APP_DID_BECOME_ACTIVE) {
            type = MSG_TYPE_APP_DID_BECOME_ACTIVE;
        } else if (event == MessageType.APP_WILL_RESIGN_ACTIVE) {
            type = MSG_TYPE_APP_WILL_RESIGN_ACTIVE;
        } else if (event == MessageType.NETWORK_STATE_CHANGED) {
            type = MSG_TYPE_NETWORK_STATE_CHANGED;
        } else if (event == MessageType.IM_CONNECT_HISTORY) {
            type = MSG_TYPE_IM_CONNECT_HISTORY;
        } else if (event == MessageType.UI_CLOSED) {
            type = MSG_TYPE_UI_CLOSED;
        } else if (event == MessageType.INPUT_DIALOG_KEYBOARD_HEIGHT_CHANGED) {
            type = MSG_TYPE_INPUT_DIALOG_KEYBOARD_HEIGHT_CHANGED;
        } else if (event == MessageType.LEAVE_GROUP) {
            type = MSG_TYPE_LEAVE_GROUP;
        } else if (event == MessageType.UPDATE_FRIEND_REQUEST_TO_OTHER) {
            type = MSG_TYPE_UPDATE_FRIEND_REQUEST_TO_OTHER;
        } else if (event == MessageType.BIND_ACCOUNT_SUCCESS) {
            type = MSG_TYPE_BIND_ACCOUNT_SUCCESS;
        } else if (event == MessageType.CHAT_MSG_STATE_CHANGED) {
            type = MSG_TYPE_CHAT_MSG_STATE_CHANGED;
        } else if (event == MessageType.SHARE_MSG_COUNT_CHANGED) {
            type = MSG_TYPE_SHARE_MSG_COUNT_CHANGED;
        } else if (event == MessageType.UPDATE_CONFIG) {
            type = MSG_TYPE_UPDATE_CONFIG;
        } else if (event == MessageType.MESSAGE_PROTO_CHANGED) {
            type = MSG_TYPE_MESSAGE_PROTO_CHANGED;
        } else if (event == MessageType.DIAGNOSE_UPLOAD_PROGRESS_CHANGED) {
            type = MSG_TYPE_DIAGNOSE_UPLOAD_PROGRESS_CHANGED;
        } else {
            return;
        }

        // If map creation yields null, the event is skipped rather than sent without a type.
        WritableMap params = ReactMapFactory.createMap();
        if (params != null) {
            ReactMapFactory.putValue(params, "data", data);
            params.putInt("type", type);
            // Every event goes out under this one name, so JavaScript listeners tell them apart by
            // the "type" field.
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LLCMsgQCallEvent", params);
        }
    }

}
