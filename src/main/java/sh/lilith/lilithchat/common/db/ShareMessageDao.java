package sh.lilith.lilithchat.common.db;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.pojo.ShareMessage;
import sh.lilith.lilithchat.sdk.SdkSettings;

/**
 * Read state of game share cards (gifts). A card is pending while its state is 0 (unread); the
 * retry argument is the login's reconnect count, and only cards recorded up to it count.
 */
public class ShareMessageDao {
    private static final String PENDING = "state=0 AND retry<=?";
    private static final String IN_CHANNEL = " AND share_message_id IN (SELECT share_message_id FROM share_message_channel WHERE channel_id=? AND msg_type=?)";

    /**
     * state: 1 read, 0 unread. A card seen for the first time is recorded with the current
     * reconnect count.
     */
    public static void updateShareState(long shareMessageId, int type, int state) {
        if (!Cache.isInitialized()) {
            return;
        }
        ShareMessage message = new Select().from(ShareMessage.class)
                .where("share_message_id=? AND type=?", shareMessageId, type).executeSingle();
        if (message == null) {
            message = new ShareMessage();
            message.shareMessageId = shareMessageId;
            message.type = type;
            message.retry = SdkSettings.getInstance().retryCount;
        }
        message.state = state;
        message.save();
    }

    public static List<ShareMessage> getPendingShareMessages(int retry) {
        if (!Cache.isInitialized()) {
            return new ArrayList<>();
        }
        return new Select().from(ShareMessage.class).where(PENDING, retry).execute();
    }

    public static List<ShareMessage> getPendingShareMessagesByChannel(int retry, long channelId, int msgType) {
        if (!Cache.isInitialized()) {
            return new ArrayList<>();
        }
        return new Select().from(ShareMessage.class).where(PENDING + IN_CHANNEL, retry, channelId, msgType).execute();
    }

    public static int countPendingShareMessages(int retry) {
        return getPendingShareMessages(retry).size();
    }

    public static int countPendingShareMessagesByChannel(int retry, long channelId, int msgType) {
        return getPendingShareMessagesByChannel(retry, channelId, msgType).size();
    }
}
