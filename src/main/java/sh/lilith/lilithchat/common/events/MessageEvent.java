/*
 * Defines a pooled event that carries a MessageType, a payload, an int arg used as dispatch
 * priority, an extra object and a count of deliveries still outstanding. obtain takes an instance
 * from a shared lock-free pool or builds a new one. recycle clears an instance and returns it to
 * the pool while the pool holds fewer than fifteen.
 */
package sh.lilith.lilithchat.common.events;

import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageEvent {
    /**
     * The dispatcher keeps one listener slot per constant, indexed by ordinal, so the number of
     * constants sets the size of its table.
     */
    public enum MessageType {
        NONE,
        DESTROY_MESSAGE_PUMP,
        NETWORK_STATE_CHANGED,
        RECEIVE_NEW_MESSAGE,
        RECEIVE_NEW_MESSAGE_LIST,
        SEND_CHAT_MSG_FAILED,
        SEND_CHAT_MSG_SUCCEED,
        SEND_CHAT_MSG_START_RESENDING,
        MSG_CONTENT_UPDATED,
        SET_MESSAGE_UNREAD_COUNT,
        CHANGE_RECEIVE_NOTIFICATION_SETTING,

        REFRESH_CONVERSATION_MESSAGE_LIST,
        RECEIVED_NEW_CONVERSATION_MESSAGE,
        ZERO_OUT_CONVERSATION_MESSAGE_UNREAD_COUNT,
        SESSION_TIMEOUT,
        MESSAGE_RECORD_SUCCESS,
        CONTACT_LIST_CHANGED,
        CHANGED_GROUP_NAME,
        USER_SESSION_INITIALIZED,
        SWITCH_MAIN_PAGE_TAB,
        RECEIVED_NEW_FRIEND_REQUEST,
        CLEAR_NEW_FRIEND_REQUEST_UNREAD_COUNT,
        CLEAR_CHAT_HISTORY,
        REQUEST_PERMISSION_CALLBACK,
        ACTIVITY_RESULT_CALLBACK,
        GROUP_NAME_CHANGED,
        UPDATE_USER_INFO,
        RN_CALL_CLOSE_UI,
        RN_OPEN_IMAGE_PICKER,
        RN_OPEN_CAMERA,
        RN_WRITE_STORAGE,

        USER_AVATAR_UPDATED,
        SEND_IMAGE_DATA,
        SEND_IMAGE_POST_FINISHED,

        NETWORK_STATE_CONNECTED,
        NETWORK_STATE_CONNECT_FAILED,
        USER_BASIC_INFO_UPDATED,
        USER_BASIC_INFO_LIST_UPDATED,
        GROUP_MEMBER_INFO_UPDATED,
        GROUP_MEMBER_INFO_LIST_UPDATED,

        UPDATE_GROUP_UI_CONFIG,
        UPDATE_CHAT_UI_CONFIG,

        APP_DID_BECOME_ACTIVE,
        APP_WILL_RESIGN_ACTIVE,
        IM_CONNECT_HISTORY,

        UI_CLOSED,
        INPUT_DIALOG_KEYBOARD_HEIGHT_CHANGED,

        LEAVE_GROUP,

        UPDATE_FRIEND_REQUEST_TO_OTHER,

        BIND_ACCOUNT_SUCCESS,
        CHAT_MSG_STATE_CHANGED,
        SHARE_MSG_COUNT_CHANGED,
        UPDATE_CONFIG,

        MESSAGE_PROTO_CHANGED,

        DIAGNOSE_UPLOAD_PROGRESS_CHANGED,
    }

    public MessageType type;
    public Object payload;
    public int arg;
    public Object extra;
    /**
     * The dispatcher sets this to the number of listeners before delivery; reset() leaves it
     * unchanged.
     */
    public int pendingCount;

    /**
     * ConcurrentLinkedQueue lets obtain and recycle run on different threads without extra
     * locking; its size() walks the whole queue.
     */
    private static ConcurrentLinkedQueue<MessageEvent> pool = new ConcurrentLinkedQueue<MessageEvent>();

    public MessageEvent(MessageType type, Object payload, int arg, Object extra) {
        this.type = type;
        this.payload = payload;
        this.arg = arg;
        this.extra = extra;
    }

    public void reset() {
        type = MessageType.NONE;
        payload = null;
        // 1 matches the default priority used by the shorter post overloads.
        arg = 1;
        extra = null;
    }

    /**
     * recycle object to pool
     */
    public void recycle() {
        // Once fifteen events are pooled, further recycled events are dropped and left to the
        // garbage collector.
        if (pool.size() < 15) {
            reset();
            pool.add(this);
        }
    }

    /**
     * get a object from pool or create new
     */
    public static MessageEvent obtain(MessageType type, Object object, int arg, Object extra) {
        // A pooled event has every field except pendingCount overwritten, so callers see the
        // values they passed.
        MessageEvent event = pool.poll();
        if (event != null) {
            event.type = type;
            event.payload = object;
            event.arg = arg;
            event.extra = extra;
            return event;
        }
        return new MessageEvent(type, object, arg, extra);
    }
}
