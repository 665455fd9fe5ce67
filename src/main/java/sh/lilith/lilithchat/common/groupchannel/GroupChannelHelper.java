package sh.lilith.lilithchat.common.groupchannel;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.cache.HttpTransport;
import sh.lilith.lilithchat.common.cache.ResponseCallback;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.pojo.MemberItem;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.session.SessionManager;

/**
 * Group channels (conversation type 5): their avatar is the members' avatars joined with ';',
 * which the conversation list stitches into one picture.
 */
public class GroupChannelHelper {
    public static final int MSG_TYPE_CHANNEL = 5;

    /**
     * A member whose profile is not known yet leaves an empty entry, drawn as the default avatar.
     */
    public static String joinAvatarUrls(List<Long> uids) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < uids.size(); i++) {
            if (i > 0) {
                joined.append(';');
            }
            UserBasicInfo info = UserInfoCache.getInstance().getUserInfo(uids.get(i));
            if (info != null && info.avatarUrl != null) {
                joined.append(info.avatarUrl);
            }
        }
        return joined.toString();
    }

    /**
     * Creates a channel of the current user and the chosen members on the server; the new
     * channel is added to the conversation list, named after its members.
     */
    public static void createGroupChannel(List<MemberItem> members, final PageActivity activity) {
        final long uid = SessionManager.getInstance().getCurrentUser().uid;
        List<Long> uids = new ArrayList<>();
        uids.add(uid);
        JSONArray memberUids = new JSONArray();
        StringBuilder name = new StringBuilder();
        for (MemberItem member : members) {
            uids.add(member.uid);
            memberUids.put(member.uid);
            if (name.length() > 0) {
                name.append(", ");
            }
            name.append(member.nickname);
        }
        final String channelName = name.toString();
        final String avatar = joinAvatarUrls(uids);
        JSONObject request = new JSONObject();
        try {
            request.put("uid", uid);
            request.put("memberUids", memberUids);
            request.put("name", channelName);
            request.put("extra", new JSONObject().put("avatar", avatar));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpTransport.postPacket("/whmp/channel.create", request.toString(), new ResponseCallback() {
            @Override
            public void onResult(JSONObject data, int code, String message) {
                if (code != 0) {
                    ToastHelper.showToast(activity.getString(R.string.lilithchat_sdk_network_error));
                    return;
                }
                long channelId = data.optLong("channelId");
                ConversationMessageDao.setSenderNameAndAvatar(MSG_TYPE_CHANNEL, channelId, channelName, avatar);
                ConversationMessageDao.setTimestamp(MSG_TYPE_CHANNEL, channelId, System.currentTimeMillis());
                MessageDispatcher.getInstance().post(MessageEvent.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
            }
        });
    }
}
