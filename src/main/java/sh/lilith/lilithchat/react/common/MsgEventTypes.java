/*
 * Fixed integer codes that JS uses to tell events apart. Both sides must agree on each number, so
 * changing or reusing a value here breaks JS handling of that event unless the JS side changes
 * with it. The groups below follow the constant names only.
 */
package sh.lilith.lilithchat.react.common;

/**
 * The "type" codes of the "LLCMsgQCallEvent" events MsgEventEmitter sends to JS, one per
 * dispatcher event type it forwards.
 */
public final class MsgEventTypes {
    private MsgEventTypes() {
    }

    /**
     * Codes 1, 2 and 7 carry incoming messages and conversation entries; 10, 11, 19 and 33 follow
     * an outgoing chat message's sending state.
     */
    public static final int MSG_TYPE_RECEIVE_NEW_MESSAGE = 1;
    public static final int MSG_TYPE_RECEIVE_NEW_MESSAGE_LIST = 2;
    public static final int MSG_TYPE_UPDATE_USER_INFO = 3;
    /**
     * Codes 4, 5, 8 and 9 belong to opening the image picker or camera and sending image data.
     */
    public static final int MSG_TYPE_RN_OPEN_IMAGE_PICKER = 4;
    public static final int MSG_TYPE_RN_OPEN_CAMERA = 5;
    public static final int MSG_TYPE_USER_AVATAR_UPDATED = 6;
    public static final int MSG_TYPE_RECEIVED_NEW_CONVERSATION_MESSAGE = 7;
    public static final int MSG_TYPE_SEND_IMAGE_DATA = 8;
    public static final int MSG_TYPE_SEND_IMAGE_POST_FINISHED = 9;
    public static final int MSG_TYPE_SEND_CHAT_MSG_SUCCEED = 10;
    public static final int MSG_TYPE_SEND_CHAT_MSG_FAILED = 11;
    /**
     * Codes 12, 13 and 31 concern friend requests and the contact list; 14 to 17 report updated
     * user and group-member info.
     */
    public static final int MSG_TYPE_RECEIVED_NEW_FRIEND_REQUEST = 12;
    public static final int MSG_TYPE_CONTACT_LIST_CHANGED = 13;
    public static final int MSG_TYPE_USER_BASIC_INFO_UPDATED = 14;
    public static final int MSG_TYPE_USER_BASIC_INFO_LIST_UPDATED = 15;
    public static final int MSG_TYPE_GROUP_MEMBER_INFO_UPDATED = 16;
    public static final int MSG_TYPE_GROUP_MEMBER_INFO_LIST_UPDATED = 17;
    public static final int MSG_TYPE_REFRESH_CONVERSATION_MESSAGE_LIST = 18;
    public static final int MSG_TYPE_SEND_CHAT_MSG_START_RESENDING = 19;
    public static final int MSG_TYPE_UPDATE_GROUP_UI_CONFIG = 20;
    public static final int MSG_TYPE_UPDATE_CHAT_UI_CONFIG = 21;
    /**
     * Codes 22, 23 and 26 report network state and 27 the IM connect history; 24 and 25 report the
     * app becoming active or resigning active.
     */
    public static final int MSG_TYPE_NETWORK_STATE_CONNECTED = 22;
    public static final int MSG_TYPE_NETWORK_STATE_CONNECT_FAILED = 23;
    public static final int MSG_TYPE_APP_DID_BECOME_ACTIVE = 24;
    public static final int MSG_TYPE_APP_WILL_RESIGN_ACTIVE = 25;
    public static final int MSG_TYPE_NETWORK_STATE_CHANGED = 26;
    public static final int MSG_TYPE_IM_CONNECT_HISTORY = 27;
    public static final int MSG_TYPE_UI_CLOSED = 28;
    public static final int MSG_TYPE_INPUT_DIALOG_KEYBOARD_HEIGHT_CHANGED = 29;
    public static final int MSG_TYPE_LEAVE_GROUP = 30;
    public static final int MSG_TYPE_UPDATE_FRIEND_REQUEST_TO_OTHER = 31;
    public static final int MSG_TYPE_BIND_ACCOUNT_SUCCESS = 32;
    public static final int MSG_TYPE_CHAT_MSG_STATE_CHANGED = 33;
    public static final int MSG_TYPE_SHARE_MSG_COUNT_CHANGED = 34;
    public static final int MSG_TYPE_UPDATE_CONFIG = 35;
    public static final int MSG_TYPE_MESSAGE_PROTO_CHANGED = 36;
    public static final int MSG_TYPE_DIAGNOSE_UPLOAD_PROGRESS_CHANGED = 37;
}
