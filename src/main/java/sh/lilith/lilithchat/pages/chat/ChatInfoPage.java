/*
 * Shows and edits the settings of one conversation: a single user (msgType 2), a channel (msgType
 * 5), or a group (any other value). It sends each change to the server through HttpTransport.
 * newInstance stores msgType and targetId in the bundle, and onShown reads them back. onShown then
 * picks one of three loaders that run parallel requests with Task2.all and post a matching bind
 * method to fill the header, check boxes and member grid. The members array set by those binds is
 * shared by MemberAdapter, updateListHeight, the add and remove pickers and updateGroupAvatar;
 * check-box handlers roll the box back when a request fails, and the page listens for
 * GROUP_NAME_CHANGED from construction until onDestroy.
 */
package sh.lilith.lilithchat.pages.chat;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;
import net.neevek.android.lib.paginize.annotation.ListenerDefs2;
import net.neevek.android.lib.paginize.annotation.SetListeners2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.config.UiConfigs;
import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.common.db.ChatImageDao;
import sh.lilith.lilithchat.common.db.ConversationCleaner;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.common.events.EventListener;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.friends.FriendListManager;
import sh.lilith.lilithchat.common.groupchannel.GroupChannelHelper;
import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.cache.HttpTransport;
import sh.lilith.lilithchat.common.cache.ResponseCallback;
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.common.page.ToolbarStatePage;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.im.storage.MessageStorage;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;
import sh.lilith.lilithchat.lib.task.Continuation;
import sh.lilith.lilithchat.lib.task.Task2;
import sh.lilith.lilithchat.lib.task.TaskBody;
import sh.lilith.lilithchat.lib.task.TaskEmitter;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.util.GlideImageHelper;
import sh.lilith.lilithchat.pages.group.GroupMemberListPage;
import sh.lilith.lilithchat.pages.group.SelectContactListPage;
import sh.lilith.lilithchat.pages.group.SelectGroupMemberListPage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.MemberItem;
import sh.lilith.lilithchat.pojo.UserBasicInfo;

/**
 * Page for one conversation's settings that acts as its own click and check-change listener, and
 * also receives the confirm results of the contact picker and the group-member picker it opens
 * from the grid's action cells.
 */
@InsertPageLayoutByName(parent = "lilithchat_sdk_layout_content_container",
        value = "lilithchat_sdk_page_chat_info")
public class ChatInfoPage extends ToolbarStatePage implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, EventListener, SelectContactListPage.OnSelectContactConfirmClickedListener,
        SelectGroupMemberListPage.OnSelectGroupMemberConfirmClickedListener {

    /**
     * Tags put on the add and remove action cells of the member grid. They are boxed Integers so
     * onClick can tell them apart from member cells, whose tag is the member JSONObject, with
     * instanceof, and compare them with equals.
     */
    private static final Integer ADD_TAG = 1001;
    private static final Integer REMOVE_TAG = 1002;

    /**
     * Whether the grid reserves a trailing add cell; only onShown assigns it, to true, while
     * getItemCount, updateListHeight and bindMemberHolder read it.
     */
    private boolean showAddEntry;
    /**
     * Set to true in bindGroupMembers when the current user's member entry has role 1, which adds
     * the remove cell to the grid; only onShown resets it to false, so a reload after adding or
     * removing members never clears it.
     */
    private boolean isSelfInGroup;

    @InjectViewByName("lilithchat_sdk_iv_avatar")
    private ImageView avatarView;

    @InjectViewByName(value = "lilithchat_sdk_iv_add", listenerTypes = View.OnClickListener.class)
    private ImageView addFriendButton;

    @InjectViewByName("lilithchat_sdk_tv_name")
    private TextView nameView;

    @InjectViewByName("lilithchat_sdk_tv_name_bottom")
    private TextView nameBottomView;

    @InjectViewByName(value = "lilithchat_sdk_cb_mute_notifications", listenerTypes = View.OnClickListener.class)
    private CheckBox muteCheckBox;

    @InjectViewByName("lilithchat_sdk_cb_sticky_on_top")
    private CheckBox stickyCheckBox;

    @InjectViewByName("lilithchat_sdk_cb_add_blacklist")
    private CheckBox blacklistCheckBox;

    @InjectViewByName("lilithchat_sdk_layout_container0")
    private RelativeLayout containerLayout;

    @InjectViewByName("lilithchat_sdk_rl_edit_group_name")
    private RelativeLayout editGroupNameLayout;

    @InjectViewByName("lilithchat_sdk_rl_add_blacklist")
    private RelativeLayout addBlacklistLayout;

    @InjectViewByName("lilithchat_sdk_ll_group_member")
    private LinearLayout groupMemberLayout;

    @InjectViewByName("lilithchat_sdk_rv_group_member_list")
    private RecyclerView memberRecyclerView;

    @InjectViewByName("lilithchat_sdk_tv_group_members")
    private TextView groupMembersText;

    @InjectViewByName("lilithchat_sdk_btn_exit_gorup")
    private Button exitGroupButton;

    @InjectViewByName("lilithchat_sdk_tv_edit_group_name")
    private TextView editGroupNameText;

    /**
     * Read back from the bundle in onShown; msgType selects the user, group or channel branch
     * throughout the class, and targetId is the id sent with every request for this conversation.
     */
    private int msgType;
    private long targetId;
    /**
     * Filled by the bind methods and by onReceiveMessage; name is used in the clear-history prompt
     * and passed to EditGroupNamePage as the starting text.
     */
    private String name, avatarUrl;
    private MemberAdapter adapter;
    /**
     * Member list last received from the server. It stays null until a bind supplies it, and while
     * it is null getItemCount returns 0 and updateListHeight does nothing.
     */
    private JSONArray members;
    /**
     * Blacklist state last read in bindUserInfo; null until that response has been bound.
     */
    private Boolean isAdded;

    private boolean flag;

    /**
     * Decides the visibility of container0 in onShown; only the channel branch sets it to false.
     */
    private boolean showContainer;

    /**
     * Grid column count, 4 in portrait and 8 otherwise; updateListHeight divides the cell count by
     * it to get the number of rows.
     */
    private int spanCount = 4;

    /**
     * Wires the named views to this page's onClick or onCheckedChanged. The three check boxes get
     * the check-change listener, so the isPressed test in onCheckedChanged is what separates user
     * taps from setChecked calls made by binding or rollback code.
     */
    @ListenerDefs2({
            @SetListeners2(listenerTypes = {View.OnClickListener.class},
                    viewName = {"lilithchat_sdk_tv_clear_chat_history"}),
            @SetListeners2(listenerTypes = {CompoundButton.OnCheckedChangeListener.class},
                    viewName = {"lilithchat_sdk_cb_mute_notifications"}),
            @SetListeners2(listenerTypes = {CompoundButton.OnCheckedChangeListener.class},
                    viewName = {"lilithchat_sdk_cb_sticky_on_top"}),
            @SetListeners2(listenerTypes = {CompoundButton.OnCheckedChangeListener.class},
                    viewName = {"lilithchat_sdk_cb_add_blacklist"}),
            @SetListeners2(listenerTypes = {View.OnClickListener.class},
                    viewName = {"lilithchat_sdk_iv_avatar"}),
            @SetListeners2(listenerTypes = {View.OnClickListener.class},
                    viewName = {"lilithchat_sdk_rl_edit_group_name"}),
            @SetListeners2(listenerTypes = {View.OnClickListener.class},
                    viewName = {"lilithchat_sdk_btn_exit_gorup"}),
    })
    private ChatInfoPage(PageActivity activity) {
        super(activity);
        setTitle(R.string.lilithchat_sdk_chat_info);
        // The loading state stays until one of the loaders posts its bind step, which calls
        // showContent first.
        showLoading();
        // Registered for group-name changes so a rename elsewhere, including from
        // EditGroupNamePage, updates the label here.
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.GROUP_NAME_CHANGED, this);
    }

    /**
     * Only the bundle is filled here; the fields msgType and targetId are set later, in onShown,
     * from these two bundle entries.
     */
    public static ChatInfoPage newInstance(PageActivity activity, int msgType, long targetId) {
        ChatInfoPage page = new ChatInfoPage(activity);

        Bundle bundle = page.getBundle();
        bundle.putInt("param_msg_type", msgType);
        bundle.putLong("param_target_id", targetId);
        return page;
    }

    @Override
    public void onShown() {
        super.onShown();

        // Every show reloads these fields from the bundle and resets the flags, so showing the
        // page again refetches all data and starts the grid state over.
        msgType = getBundle().getInt("param_msg_type");
        targetId = getBundle().getLong("param_target_id");

        flag = false;
        showContainer = true;
        showAddEntry = true;
        isSelfInGroup = false;

        // msgType 2 shows the blacklist row and loads the user branch, 5 loads channel data, and
        // any other value goes through loadGroupPage. The bind methods call
        // adapter.notifyDataSetChanged, and the adapter is only created at the end of this method;
        // their work is posted through ThreadManager rather than run inline here.
        if (msgType == 2) {
            addBlacklistLayout.setVisibility(View.VISIBLE);
            loadUserPage();
        } else {
            addBlacklistLayout.setVisibility(View.GONE);
            if (msgType == 5) {
                loadGroupPageData(false);
            } else {
                loadGroupPage();
            }
        }

        // Channels show the rename row and the exit button and hide container0; every other type
        // hides the rename row and exit button and keeps container0 visible.
        if (msgType == 5) {
            flag = true;
            showContainer = false;
            editGroupNameLayout.setVisibility(View.VISIBLE);
            exitGroupButton.setVisibility(View.VISIBLE);
        } else {
            editGroupNameLayout.setVisibility(View.GONE);
            exitGroupButton.setVisibility(View.GONE);
        }
        // 根据标志位显示或者隐藏容器
        containerLayout.setVisibility(showContainer ? View.VISIBLE : View.GONE);

        // The layout manager refuses vertical scrolling, so every row must fit in the height that
        // updateListHeight sets; portrait uses 4 columns and landscape 8.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = 4;
            memberRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4, RecyclerView.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        } else {
            spanCount = 8;
            memberRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 8, RecyclerView.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        }
        // A new adapter on each show; it keeps no data of its own and reads members and the flags
        // straight from the page.
        adapter = new MemberAdapter();
        memberRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in the constructor so the dispatcher stops delivering
        // GROUP_NAME_CHANGED to a destroyed page.
        MessageDispatcher.getInstance().removeListener(MessageEvent.MessageType.GROUP_NAME_CHANGED, this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout manager is rebuilt with the new column count and the height recomputed,
        // because rows are ceil(cells / spanCount): 12 cells need 3 rows at 4 columns but only 2
        // at 8.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = 4;
            memberRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4, RecyclerView.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        } else {
            spanCount = 8;
            memberRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 8, RecyclerView.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        }
        updateListHeight();
    }

    @Override
    public void onReceiveMessage(MessageEvent event) {
        // The GROUP_NAME_CHANGED payload is the new name as a String, and events without one are
        // ignored. Only the rename row's text is updated here, not nameView.
        String name = (String) event.payload;
        if (name == null) {
            return;
        }
        this.name = name;
        editGroupNameText.setText(name);
    }

    /**
     * Sets the grid's height to whole rows of the item height. It repeats getItemCount's cell
     * count and must stay in step with it, or the grid will clip cells or leave empty rows.
     */
    private void updateListHeight() {
        if (members != null) {
            int count = 0;
            if (members != null) {
                // Channel cell count: below 40 members it adds the action cells (two when
                // isSelfInGroup, one otherwise, and only the add cell at exactly 39), and from 40
                // members on it caps at 40. Example: 10 members with both cells gives 12.
                if (msgType == 5) {
                    if (members.length() < 40) {
                        if (members.length() == 39) {
                            count = showAddEntry ? members.length() + 1 : members.length();
                        } else {
                            if (showAddEntry && isSelfInGroup) {
                                count = members.length() + 2;
                            } else if (showAddEntry) {
                                count = members.length() + 1;
                            } else {
                                count = members.length();
                            }
                        }
                    } else {
                        count = 40;
                    }
                } else {
                    // Other types show members only, capped at 40; 55 members give 40 cells.
                    if (members.length() <= 40) {
                        count = members.length();
                    } else {
                        count = 40;
                    }
                }
            }
            float h = getResources().getDimension(R.dimen.lilithchat_sdk_group_info_page_recycler_item_height);
            ViewGroup.LayoutParams lp = memberRecyclerView.getLayoutParams();
            // Rows are rounded up, so 12 cells at 4 columns make 3 rows and 13 cells make 4. h is
            // cast to int before multiplying, so any fraction of the item height is dropped.
            lp.height = (int) h * (int) Math.ceil(count * 1.0f / spanCount);
            memberRecyclerView.setLayoutParams(lp);
        }
    }

    /**
     * 绑定群信息
     */
    private void bindGroupInfo(JSONObject muteNotificationSettingsResult, JSONObject groupInfo, ConversationMessage conversationMessage, JSONObject groupMemberList) {
        // Each argument is null when its request failed, and only the parts of the UI with data
        // are updated; the sticky box needs only the local conversation row, so it is enabled
        // unconditionally.
        if (groupInfo != null) {
            name = groupInfo.optString("group_name");
            avatarUrl = groupInfo.optString("group_avatar_url");

            nameView.setVisibility(View.VISIBLE);
            nameView.setText(name);
            GlideImageHelper.loadBigThumbnail(avatarView, avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar_big);
        }

        // On this branch the mute state is recv_msg_setting from the member-info response, 1
        // meaning checked; the box is only enabled here when that response arrived.
        if (muteNotificationSettingsResult != null) {
            muteCheckBox.setEnabled(true);
            muteCheckBox.setChecked(muteNotificationSettingsResult.optInt("recv_msg_setting") == 1);
        }

        stickyCheckBox.setEnabled(true);
        stickyCheckBox.setChecked(conversationMessage != null && conversationMessage.isSticky);

        // msgType 4 hides the member section. Other group types show up to 40 members from the
        // list field, and the link to the full member page appears when there are more than 40.
        if (msgType != 4) {
            groupMemberLayout.setVisibility(View.VISIBLE);
            if (groupMemberList != null) {
                members = groupMemberList.optJSONArray("list");
                // The grid is refreshed before the null check, so a response without a list field
                // empties the grid: members becomes null and getItemCount returns 0.
                adapter.notifyDataSetChanged();
                if (members != null) {
                    if (members.length() > 40) {
                        groupMembersText.setVisibility(View.VISIBLE);
                        groupMembersText.setOnClickListener(this);
                    } else {
                        groupMembersText.setVisibility(View.GONE);
                    }
                    updateListHeight();
                }
            }
        } else {
            groupMemberLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 绑定RecyclerView中的数据
     */
    private void bindGroupMembers(JSONObject muteNotificationSettingsResult, JSONObject channelMembers, ConversationMessage conversationMessage, boolean toChangeAvatar) {
        // Channel branch: name and members come from the channel info, and the mute state comes
        // from a settings array instead of recv_msg_setting.
        JSONArray array = null;

        if (channelMembers != null) {
            array = channelMembers.optJSONArray("members");
            // A received name goes to the rename row, is stored as the conversation's sender name
            // and is broadcast as GROUP_NAME_CHANGED, so other listeners see the name from the
            // server.
            name = channelMembers.optString("name");
            if (name != null) {
                editGroupNameText.setText(name);
                ConversationMessageDao.setSenderName(msgType, targetId, name);
                MessageDispatcher.getInstance().post(MessageEvent.MessageType.GROUP_NAME_CHANGED, name);
            }
            if (avatarView != null && avatarUrl != null) {
                GlideImageHelper.loadBigThumbnail(avatarView, avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar_big);
            }
        }

        // Unlike the other branches, the mute box is enabled even when the settings request
        // failed. The entry with type 1 holds the mute state, state 1 meaning checked; if several
        // type-1 entries arrive, the last one decides.
        muteCheckBox.setEnabled(true);
        if (muteNotificationSettingsResult != null) {
            JSONArray arr = muteNotificationSettingsResult.optJSONArray("settings");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj != null) {
                        if (obj.optInt("type") == 1) {
                            muteCheckBox.setChecked(obj.optInt("state") == 1);
                        }
                    }
                }
            }
        }

        stickyCheckBox.setEnabled(true);
        stickyCheckBox.setChecked(conversationMessage != null && conversationMessage.isSticky);

        // The member section is always visible for channels, but its contents only change when the
        // response has a members array.
        groupMemberLayout.setVisibility(View.VISIBLE);
        if (array != null) {
            members = array;
            List<Long> memberIds = new ArrayList<>();
            List<UserBasicInfo> userBasicInfos = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                // Only the current user's own entry can set this flag, and only when its role is
                // 1; no entry sets it back to false.
                if (obj.optInt("role") == 1 && obj.optLong("uid") == SessionManager.getInstance().getCurrentUser().uid) {
                    isSelfInGroup = true;
                }
                // Only the uid is filled in; fetchUserInfos is asked to load the rest into
                // UserInfoCache, which bindMemberItem reads when drawing channel members.
                UserBasicInfo userBasicInfo = new UserBasicInfo();
                userBasicInfo.userId = obj.optLong("uid");
                memberIds.add(userBasicInfo.userId);
                userBasicInfos.add(userBasicInfo);
            }
            // Anything that needs member names or avatars waits for this callback: the grid
            // refresh, the composite avatar built from the member ids, and pushing that avatar to
            // the server when toChangeAvatar is set.
            UserInfoCache.getInstance().fetchUserInfos(userBasicInfos, true, new UserInfoCache.CompletionCallback() {
                @Override
                public void onComplete() {
                    String avatars = GroupChannelHelper.joinAvatarUrls(memberIds);
                    // CHANNEL_INFO is requested again and the composite avatar stored on the local
                    // conversation, and then the conversation list is told to refresh.
                    ApiRequests.sendRequest(ApiRequests.CHANNEL_INFO, targetId);
                    ConversationMessageDao.setAvatarUrl(msgType, targetId, avatars);
                    MessageDispatcher.getInstance().post(MessageEvent.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
                    adapter.notifyDataSetChanged();
                    if (members != null) {
                        // the action cells take grid places, so with them 40 members no longer fit
                        if (members.length() > (showAddEntry ? 39 : 40)) {
                            groupMembersText.setVisibility(View.VISIBLE);
                            groupMembersText.setOnClickListener(ChatInfoPage.this);
                        } else {
                            groupMembersText.setVisibility(View.GONE);
                        }
                        updateListHeight();
                    }
                    // toChangeAvatar is true only when a member add or remove from this page
                    // triggered the reload, so simply opening the page does not rewrite the server
                    // avatar.
                    if (toChangeAvatar) {
                        updateGroupAvatar(false);
                    }
                }
            });
        }
    }

    /**
     * Group branch: four requests run through Task2.all, and the continuation reads the results by
     * position, so the order of the tasks here must match the indexes read below.
     */
    private void loadGroupPage() {
        final long uid = SessionManager.getInstance().getCurrentUser().uid;

        Task2.all(
                // 请求服务端数据
                Task2.create(new TaskBody<JSONObject>() {
                    @Override
                    public void run(TaskEmitter<JSONObject> emitter) {
                        // This member-info response is the one bindGroupInfo reads
                        // recv_msg_setting from for the mute box.
                        ApiRequests.fetchGroupMemberInfo(targetId, uid, false, false, buildRequestCallback(emitter));
                    }
                }),
                // 请求服务端数据
                Task2.create(new TaskBody<JSONObject>() {
                    @Override
                    public void run(TaskEmitter<JSONObject> emitter) {
                        ApiRequests.fetchGroupBasicInfo(targetId, false, buildRequestCallback(emitter));
                    }
                }),
                // 请求本地数据
                Task2.create(new TaskBody<ConversationMessage>() {
                    @Override
                    public void run(TaskEmitter<ConversationMessage> emitter) {
                        // Local row for this conversation, used for the sticky state; it may be
                        // null when no row exists.
                        emitter.emit(ConversationMessageDao.getConversationMessage(msgType, targetId));
                    }
                }),
                // 请求服务端数据
                Task2.create(new TaskBody<JSONObject>() {
                    @Override
                    public void run(TaskEmitter<JSONObject> emitter) {
                        // Posts straight to group.members instead of going through ApiRequests,
                        // with the group id taken from the bundle; the callback emits in both
                        // outcomes, so this slot is filled either way.
                        String jsonArguments = "{\"group_id\": " + getBundle().getLong("param_target_id") + "}";
                        HttpTransport.postPacket("/whmp/group.members", jsonArguments, new ResponseCallback() {
                            @Override
                            public void onResult(JSONObject result, int code, String msg) {
                                // A non-zero code emits null, which bindGroupInfo treats as having
                                // no member list.
                                if (code == 0) {
                                    emitter.emit(result);
                                } else {
                                    emitter.emit(null);
                                }
                            }
                        });
                    }
                }))
                .then(new Continuation<Object[]>() {
            @Override
            public Object[] apply(Object[] objects) {
                // The casts follow the task order above: member info, group info, local
                // conversation, member list.
                final JSONObject muteNotificationSettingsResult = (JSONObject) objects[0];
                final JSONObject groupInfo = (JSONObject) objects[1];
                final ConversationMessage conversationMessage = (ConversationMessage) objects[2];
                final JSONObject groupMemberList = (JSONObject) objects[3];
                // Binding is posted rather than done here, and the isAttached test skips it when
                // the page has been detached before the responses arrived.
                ThreadManager.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAttached()) {
                            showContent();
                            bindGroupInfo(muteNotificationSettingsResult, groupInfo, conversationMessage, groupMemberList);
                        }
                    }
                });
                return null;
            }
        });
    }

    /**
     * Channel branch with three tasks; toChangeAvatar is only passed on to bindGroupMembers, where
     * it decides whether the composite avatar is sent to the server once members load.
     */
    private void loadGroupPageData(final boolean toChangeAvatar) {
        final long uid = SessionManager.getInstance().getCurrentUser().uid;

        Task2.all(
                // 请求服务端数据
                Task2.create(new TaskBody<JSONObject>() {
                    @Override
                    public void run(TaskEmitter<JSONObject> emitter) {
                        ApiRequests.fetchChannelMemberSettings(targetId, uid, false, buildRequestCallback(emitter));
                    }
                }),
                // 请求服务端数据
                Task2.create(new TaskBody<JSONObject>() {
                    @Override
                    public void run(TaskEmitter<JSONObject> emitter) {
                        ApiRequests.fetchChannelInfo(targetId, false, buildRequestCallback(emitter));
                    }
                }),
                // 请求本地数据
                Task2.create(new TaskBody<ConversationMessage>() {
                    @Override
                    public void run(TaskEmitter<ConversationMessage> emitter) {
                        emitter.emit(ConversationMessageDao.getConversationMessage(msgType, targetId));
                    }
                }))
                .then(new Continuation<Object[]>() {
            @Override
            public Object[] apply(Object[] objects) {
                // Result order matches the tasks: member settings, channel info, local
                // conversation.
                final JSONObject muteNotificationSettingsResult = (JSONObject) objects[0];
                final JSONObject channelMembers = (JSONObject) objects[1];
                final ConversationMessage conversationMessage = (ConversationMessage) objects[2];
                ThreadManager.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAttached()) {
                            showContent();
                            bindGroupMembers(muteNotificationSettingsResult, channelMembers, conversationMessage, toChangeAvatar);
                        }
                    }
                });
                return null;
            }
        });
    }

    /**
     * User branch: name and avatar go to the bottom name label instead of nameView, isFriend
     * chooses between the add-friend button and the add button, and isAdded carries the blacklist
     * state.
     */
    private void bindUserInfo(JSONObject muteNotificationSettingsResult, JSONObject userInfo, ConversationMessage conversationMessage, boolean isFriend, JSONObject isAdded) {
        if (userInfo != null) {
            name = userInfo.optString("nickname");
            avatarUrl = userInfo.optString("avatar_url");

            nameBottomView.setText(name);
            nameBottomView.setVisibility(View.VISIBLE);
            GlideImageHelper.loadBigThumbnail(avatarView, avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar_big);
        }

        if (muteNotificationSettingsResult != null) {
            muteCheckBox.setEnabled(true);
            muteCheckBox.setChecked(muteNotificationSettingsResult.optInt("recv_msg_setting") == 1);
        }

        stickyCheckBox.setEnabled(true);
        stickyCheckBox.setChecked(conversationMessage != null && conversationMessage.isSticky);

        // The blacklist box is enabled even when the blacklist request failed; its checked state
        // is then left as it was.
        blacklistCheckBox.setEnabled(true);

        // Non-friends get the add-friend button, wired to onClick here rather than through the
        // annotations, and lose the add button; friends keep the add button, which opens the
        // picker that creates a group channel.
        if (!isFriend) {
            View view = findViewById(R.id.lilithchat_sdk_btn_add_friend);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);
            addFriendButton.setVisibility(View.GONE);
        } else {
            addFriendButton.setVisibility(View.VISIBLE);
        }

        if (isAdded != null) {
            // Any is_added value other than 0 counts as blacklisted.
            this.isAdded = isAdded.optInt("is_added") == 0 ? false : true;
            blacklistCheckBox.setChecked(this.isAdded);
        }
    }

    /**
     * User branch: five tasks whose results the continuation reads by position.
     */
    private void loadUserPage() {
        final long uid = SessionManager.getInstance().getCurrentUser().uid;

        Task2.all(
                // 请求服务端数据
                Task2.create(new TaskBody<JSONObject>() {
                    @Override
                    public void run(TaskEmitter<JSONObject> emitter) {
                        ApiRequests.fetchFriendSetting(uid, targetId, false, buildRequestCallback(emitter));
                    }
                }),
                // 请求服务端数据
                Task2.create(new TaskBody<JSONObject>() {
                    @Override
                    public void run(TaskEmitter<JSONObject> emitter) {
                        ApiRequests.fetchUserBasicInfo(targetId, false, true, buildRequestCallback(emitter));
                    }
                }),
                // 请求本地数据
                Task2.create(new TaskBody<ConversationMessage>() {
                    @Override
                    public void run(TaskEmitter<ConversationMessage> emitter) {
                        emitter.emit(ConversationMessageDao.getConversationMessage(msgType, targetId));
                    }
                }),
                // 请求服务端数据
                Task2.create(new TaskBody<Boolean>() {
                    @Override
                    public void run(TaskEmitter<Boolean> emitter) {
                        // Emits true when the friend-list request fails or returns no list, so the
                        // add-friend button stays hidden then; otherwise true only if targetId
                        // appears. Example: uids 7 and 9 with targetId 9 emit true, and targetId 8
                        // emits false.
                        ApiRequests.fetchFriendList(SessionManager.getInstance().getCurrentUser().uid, false, false, new JsonResponseCallback<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject result, boolean fromCache, int version, int errno, String cacheKey) {
                                if (errno == 0) {
                                    JSONArray array = result.optJSONArray("list");
                                    if (array == null) {
                                        emitter.emit(true);
                                    } else {
                                        // finish stops the false emit once a match has already
                                        // emitted true.
                                        boolean finish = false;
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject obj = array.optJSONObject(i);
                                            if (targetId == obj.optLong("uid")) {
                                                emitter.emit(true);
                                                finish = true;
                                                break;
                                            }
                                        }
                                        if (!finish) {
                                            emitter.emit(false);
                                        }
                                    }
                                } else {
                                    emitter.emit(true);
                                }
                            }
                        });
                    }
                }),
                // 请求服务端数据
                Task2.create(new TaskBody<JSONObject>() {
                    @Override
                    public void run(TaskEmitter<JSONObject> emitter) {
                        ApiRequests.fetchBlacklistIsAdded(SessionManager.getInstance().getCurrentUser().uid, targetId, false, buildRequestCallback(emitter));
                    }
                }))
                .then(new Continuation<Object[]>() {
            @Override
            public Object[] apply(Object[] objects) {
                final JSONObject muteNotificationSettingsResult = (JSONObject) objects[0];
                final JSONObject userInfo = (JSONObject) objects[1];
                final ConversationMessage conversationMessage = (ConversationMessage) objects[2];
                // isFriend is unboxed in bindUserInfo; each branch of the friend-list callback
                // emits a non-null Boolean.
                final Boolean isFriend = (Boolean) objects[3];
                final JSONObject isAdded = (JSONObject) objects[4];
                ThreadManager.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAttached()) {
                            showContent();
                            bindUserInfo(muteNotificationSettingsResult, userInfo, conversationMessage, isFriend, isAdded);
                        }
                    }
                });
                return null;
            }
        });
    }

    /**
     * Adapts a cached JSON request to a task slot: errno 0 emits the result and any other errno
     * emits null, so a failed request still fills its slot and the bind methods read null as no
     * data.
     */
    private JsonResponseCallback<JSONObject> buildRequestCallback(final TaskEmitter<JSONObject> emitter) {
        return new JsonResponseCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject result, boolean fromCache, int version, int errno, String cacheKey) {
                if (errno == 0) {
                    emitter.emit(result);
                } else {
                    emitter.emit(null);
                }
            }
        };
    }

    /**
     * Handles every click on the page by view id, including clicks on grid cells, whose holders
     * register this page as their click listener.
     */
    @Override
    public void onClick(final View view) {
        int id = view.getId();
        if (id == R.id.lilithchat_sdk_tv_group_members) {
            // The full member list opens in its own page, which gets targetId and msgType.
            GroupMemberListPage.newInstance(getContext(), targetId, msgType).show(true);

        } else if (id == R.id.lilithchat_sdk_btn_add_friend) {
            (findViewById(R.id.lilithchat_sdk_btn_add_friend)).setEnabled(false);

            // The button is disabled before the request so repeated taps send one friend request;
            // only a failure re-enables it, so after success it stays disabled.
            String jsonArguments = "{\"uid\": " + SessionManager.getInstance().getCurrentUser().uid
                    + ", \"request_source\": 4, \"target_uid\": " + targetId + "}";
            HttpTransport.postPacket("/whmp/friend.sendRequest", jsonArguments, new ResponseCallback() {
                @Override
                public void onResult(JSONObject result, int code, String msg) {
                    // A non-zero code re-enables the button and shows a network error; code 0
                    // confirms the request was sent.
                    if (code != 0) {
                        (findViewById(R.id.lilithchat_sdk_btn_add_friend)).setEnabled(true);
                        ToastHelper.showToast(getString(R.string.lilithchat_sdk_network_error));
                    } else {
                        ToastHelper.showToast(getString(R.string.lilithchat_sdk_request_has_been_sent));
                    }
                }
            });

        } else if (id == R.id.lilithchat_sdk_tv_clear_chat_history) {
            // The dialog can only be closed with its buttons. On OK the conversation's in-memory
            // cache, stored images and stored messages are cleared before it is refreshed, and
            // only then are the clear and refresh events posted, so listeners reload from storage
            // that is already empty.
            new AlertDialog.Builder(getContext())
                    .setMessage(getString(msgType == 2 ? R.string.lilithchat_sdk_clear_friend_chat_history_confirm : R.string.lilithchat_sdk_clear_group_chat_history_confirm, name))
                    .setPositiveButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MessageStorage.getInstance().clearCache(ConversationKey.of(msgType, targetId));
                            ChatImageDao.deleteByTypeAndTarget(msgType, targetId);
                            ConversationMessageDao.clearMessages(msgType, targetId);
                            MessageStorage.getInstance().refreshConversation(ConversationKey.of(msgType, targetId));

                            // 通知清空聊天历史记录
                            MessageDispatcher.getInstance().post(MessageEvent.MessageType.CLEAR_CHAT_HISTORY);
                            // 通知刷新消息列表
                            MessageDispatcher.getInstance().post(MessageEvent.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
                        }
                    })
                    .setNegativeButton(R.string.lilithchat_sdk_cancel, null)
                    .setCancelable(false)
                    .show();
        } else if (id == R.id.lilithchat_sdk_group_member_item) {
            // Only on the channel branch do cells carry Integer tags, namely the add and remove
            // cells. Member cells carry their JSONObject and, like every cell on the other
            // branches, go to the page hook with the clicked view.
            if (msgType == 5) {
                if (view.getTag() instanceof Integer) {
                    // 增加或删除群成员
                    Integer type = (Integer) view.getTag();
                    if (type != null) {
                        // Action cells exist only while members is non-null, because getItemCount
                        // returns 0 without it, so members can be read here.
                        if (type.equals(ADD_TAG)) {
                            // 增加群成员
                            List<Long> userIds = new ArrayList<>();
                            // The current member uids go to the contact picker; its confirm result
                            // comes back to this page's onConfirmClicked.
                            for (int i = 0; i < members.length(); i++) {
                                JSONObject obj = members.optJSONObject(i);
                                userIds.add(obj.optLong("uid"));
                            }
                            SelectContactListPage page = new SelectContactListPage(getContext(), false, 1, userIds);
                            page.setOnConfirmClickedListener(this);
                            page.show();

                        } else if (type.equals(REMOVE_TAG)) {
                            // 删除群成员
                            SelectGroupMemberListPage page = new SelectGroupMemberListPage(getContext(), members);
                            // The picker receives the whole member array; its result comes back to
                            // onSelectGroupMembers.
                            page.setOnSelectGroupMembersListener(this);
                            page.show();
                        }
                    }
                } else {
                    UiConfigs.getInstance().getPageHooks().onMemberItemClick(getContext(), view, null);
                }
            } else {
                UiConfigs.getInstance().getPageHooks().onMemberItemClick(getContext(), view, null);
            }

        } else if (id == R.id.lilithchat_sdk_iv_avatar) {
            // The hook gets the conversation as msg_type and target_id in a new bundle together
            // with the clicked view.
            Bundle bundle = new Bundle();
            bundle.putInt("msg_type", msgType);
            bundle.putLong("target_id", targetId);
            UiConfigs.getInstance().getPageHooks().onAvatarClick(getContext(), view, bundle);

        } else if (id == R.id.lilithchat_sdk_rl_edit_group_name) {
            // The edit page starts from the current name and the conversation key built from
            // msgType and targetId.
            EditGroupNamePage dialog = new EditGroupNamePage(getContext(), name, ConversationKey.of(msgType, targetId));
            dialog.show();
        } else if (id == R.id.lilithchat_sdk_btn_exit_gorup) {
            // 请求服务端退出群
            JSONObject object = new JSONObject();
            try {
                // The quit request carries the channel id and the current user's uid; nothing
                // changes locally until the server answers with code 0.
                object.put("channelId", targetId);
                object.put("uid", SessionManager.getInstance().getCurrentUser().uid);
                HttpTransport.postPacket("/whmp/channel.quit", object.toString(), new ResponseCallback() {
                    @Override
                    public void onResult(JSONObject result, int code, String msg) {
                        if (code == 0) {
                            // On success the local conversation is deleted and the list refreshed,
                            // and then every page except the bottom one is popped.
                            ConversationCleaner.deleteConversation(msgType, targetId);
                            MessageDispatcher.getInstance().post(MessageEvent.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
                            // The avatar update comes after the pop and uses the members array
                            // this page still holds, leaving out the current user's id because me
                            // is true.
                            getPageManager().popTopNPages(getPageManager().getPageCount() - 1, true);

                            // 更新群头像
                            updateGroupAvatar(true);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.lilithchat_sdk_iv_add) {
            // targetId is handed to the picker as a one-element list; a confirm with at least one
            // contact creates a new group channel from the chosen members, and an empty choice
            // does nothing.
            List<Long> ids = new ArrayList<>();
            ids.add(targetId);
            SelectContactListPage page = new SelectContactListPage(getContext(),
                    true, 1, null, ids);
            page.setOnConfirmClickedListener(new SelectContactListPage.OnSelectContactConfirmClickedListener() {
                @Override
                public void onConfirmClicked(List<MemberItem> members) {
                    if (members == null || members.size() == 0) {
                        return;
                    } else {
                        GroupChannelHelper.createGroupChannel(members, getContext());
                    }
                }
            });
            page.show();
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Only user touches press the button; setChecked calls from the bind methods and the
        // rollbacks below leave isPressed false and return here, so they never send a request of
        // their own.
        if (!buttonView.isPressed()) {
            return;
        }

        if (buttonView.getId() == R.id.lilithchat_sdk_cb_add_blacklist) {
            // Adding to the blacklist needs confirmation and cancelling reverts the box, while
            // unchecking sends the removal at once.
            if (isChecked) {
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.lilithchat_sdk_blacklist_add_tip))
                        .setPositiveButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addToBlacklist(buttonView);
                            }
                        })
                        .setNegativeButton(R.string.lilithchat_sdk_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This setChecked comes from code, so the isPressed guard keeps it
                                // from re-entering this handler.
                                buttonView.setChecked(!isChecked);
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                // No confirmation is asked for removal; removeFromBlacklist reverts the box if the
                // request fails.
                removeFromBlacklist(buttonView);
            }
        } else if (buttonView.getId() == R.id.lilithchat_sdk_cb_mute_notifications) {
            // Channels send one settings entry, type 1 with state 1 for checked and 0 otherwise,
            // to channel.memSettingUpdate; it is the same entry bindGroupMembers reads back.
            if (msgType == 5) {
                // The box is disabled while the request runs so it cannot be toggled again, and
                // the callback re-enables it whatever the outcome.
                buttonView.setEnabled(false);
                final long uid = SessionManager.getInstance().getCurrentUser().uid;

                JSONObject object = new JSONObject();
                try {
                    object.put("uid", uid);
                    object.put("channelId", targetId);
                    JSONArray array = new JSONArray();
                    array.put(new JSONObject().put("type", 1)
                            .put("state", isChecked ? 1 : 0));
                    object.put("settings", array);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A missing result counts as a failure just like a non-zero code.
                HttpTransport.postPacket("/whmp/channel.memSettingUpdate", object.toString(), new ResponseCallback() {
                    @Override
                    public void onResult(JSONObject result, int code, String msg) {
                        buttonView.setEnabled(true);
                        // Failure puts the box back to its previous state. Success requests the
                        // cached member settings again and writes the setting to the local
                        // conversation row before posting the list refresh.
                        if (result == null || code != 0) {
                            buttonView.setChecked(!isChecked);
                            ToastHelper.showToast(getString(R.string.lilithchat_sdk_network_error));
                            Logger.d("%s failed: %d, %s", "/whmp/channel.memSettingUpdate", code, msg);
                        } else {
                            ApiRequests.sendRequest(ApiRequests.CHANNEL_MEM_SETTING_LIST, targetId, uid);
                            ConversationMessageDao.setRecvMsgSetting(msgType, targetId, isChecked);

                            // 通知刷新消息列表
                            MessageDispatcher.getInstance().post(MessageEvent.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
                        }
                    }
                });
            } else {
                // Users and groups share one request shape with recv_msg_setting 1 or 0; msgType 2
                // picks the target_uid key and the user endpoint, and every other type picks
                // group_id and the group endpoint.
                buttonView.setEnabled(false);

                final long uid = SessionManager.getInstance().getCurrentUser().uid;
                JSONObject object = new JSONObject();
                try {
                    object.put("uid", uid);
                    if (msgType == 2) {
                        object.put("target_uid", targetId);
                    } else {
                        object.put("group_id", targetId);
                    }
                    object.put("recv_msg_setting", isChecked ? 1 : 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The endpoint is final because the callback also uses it in the failure log line.
                final String url = msgType == 2 ? "/whmp/user.updateSetting" : "/whmp/group.updateSetting";
                HttpTransport.postPacket(url, object.toString(), new ResponseCallback() {
                    @Override
                    public void onResult(JSONObject result, int code, String msg) {
                        buttonView.setEnabled(true);
                        if (result == null || code != 0) {
                            buttonView.setChecked(!isChecked);
                            ToastHelper.showToast(getString(R.string.lilithchat_sdk_network_error));
                            Logger.d("%s failed: %d, %s", url, code, msg);
                        } else {
                            // The cache requested again after success is the one each loader read
                            // the mute state from: friend setting for users, member info for
                            // groups.
                            if (msgType == 2) {
                                ApiRequests.sendRequest(ApiRequests.FRIEND_SETTING, uid, targetId);
                            } else {
                                ApiRequests.sendRequest(ApiRequests.GROUP_MEMBER_INFO, targetId, uid);
                            }
                            ConversationMessageDao.setRecvMsgSetting(msgType, targetId, isChecked);

                            // 通知刷新消息列表
                            MessageDispatcher.getInstance().post(MessageEvent.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
                        }
                    }
                });
            }
        } else if (buttonView.getId() == R.id.lilithchat_sdk_cb_sticky_on_top) {
            // Sticky is local only: the conversation row is updated and the list refreshed, with
            // no server call and nothing to roll back.
            ConversationMessageDao.setSticky(msgType, targetId, isChecked);

            // 通知刷新消息列表
            MessageDispatcher.getInstance().post(MessageEvent.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
        }
    }

    /**
     * Code 0 refreshes the friend list and requests the cached blacklist state again. Code 2 shows
     * the blacklist-limit message and other codes a network error; both flip the box back from its
     * current checked state, undoing the user's check.
     */
    private void addToBlacklist(final CompoundButton buttonView) {
        final JSONObject object = new JSONObject();
        try {
            object.put("uid", SessionManager.getInstance().getCurrentUser().uid);
            object.put("black_uid", targetId);
            HttpTransport.postPacket("/whmp/blacklist.add", object.toString(), new ResponseCallback() {
                @Override
                public void onResult(JSONObject result, int code, String msg) {
                    if (code == 0) {
                        // The friend list is refreshed because the blacklist change is not applied
                        // to it locally here.
                        FriendListManager.getInstance().refresh(true);
                        ApiRequests.sendRequest(ApiRequests.BLACKLIST_IS_ADDED, SessionManager.getInstance().getCurrentUser().uid, targetId);
                    } else if (code == 2) {
                        buttonView.setChecked(!buttonView.isChecked());
                        ToastHelper.showToast(getString(R.string.lilithchat_sdk_blacklist_max_count));
                    } else {
                        buttonView.setChecked(!buttonView.isChecked());
                        ToastHelper.showToast(getString(R.string.lilithchat_sdk_network_error));
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like addToBlacklist without the separate code-2 message: any non-zero code flips the
     * box back and shows a network error.
     */
    private void removeFromBlacklist(final CompoundButton buttonView) {
        final JSONObject object = new JSONObject();
        try {
            object.put("uid", SessionManager.getInstance().getCurrentUser().uid);
            object.put("black_uid", targetId);
            HttpTransport.postPacket("/whmp/blacklist.remove", object.toString(), new ResponseCallback() {
                @Override
                public void onResult(JSONObject result, int code, String msg) {
                    if (code == 0) {
                        FriendListManager.getInstance().refresh(true);
                        ApiRequests.sendRequest(ApiRequests.BLACKLIST_IS_ADDED, SessionManager.getInstance().getCurrentUser().uid, targetId);
                    } else {
                        buttonView.setChecked(!buttonView.isChecked());
                        ToastHelper.showToast(getString(R.string.lilithchat_sdk_network_error));
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Result of the picker opened by the add cell. The chosen uids go to channel.memAdd, and
     * success refreshes the channel info and reloads with toChangeAvatar set, so the composite
     * avatar is rebuilt from the new member list.
     */
    @Override
    public void onConfirmClicked(List<MemberItem> list) {
        // A null or empty choice sends nothing.
        if (list == null || list.size() == 0) {
            return;
        }
        JSONArray array = new JSONArray();
        for (MemberItem memberItem : list) {
            // Only the uid of each chosen contact is sent.
            array.put(memberItem.uid);
        }
        // 请求服务端数据
        JSONObject object = new JSONObject();
        try {
            object.put("channelId", targetId);
            object.put("uid", SessionManager.getInstance().getCurrentUser().uid);
            object.put("members", array);
            // Code 500 shows no toast; any other failure shows the server's message as is.
            HttpTransport.postPacket("/whmp/channel.memAdd", object.toString(), new ResponseCallback() {
                @Override
                public void onResult(JSONObject result, int code, String msg) {
                    if (code == 0) {
                        ApiRequests.sendRequest(ApiRequests.CHANNEL_INFO, targetId);
                        loadGroupPageData(true);
                    } else if (code != 500) {
                        ToastHelper.showToast(msg);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Result of the remove picker: the chosen uids go to channel.memRemove.
     */
    @Override
    public void onSelectGroupMembers(List<Long> list) {
        // A null or empty selection sends nothing.
        if (list == null || list.size() == 0) {
            return;
        }
        JSONArray array = new JSONArray();
        for (Long aLong : list) {
            array.put(aLong);
        }
        // 请求服务端数据删除群成员
        JSONObject object = new JSONObject();
        try {
            object.put("channelId", targetId);
            object.put("uid", SessionManager.getInstance().getCurrentUser().uid);
            object.put("members", array);
            // The callback refreshes the channel info and reloads with toChangeAvatar set whatever
            // code comes back.
            HttpTransport.postPacket("/whmp/channel.memRemove", object.toString(), new ResponseCallback() {
                @Override
                public void onResult(JSONObject result, int code, String msg) {
                    ApiRequests.sendRequest(ApiRequests.CHANNEL_INFO, targetId);
                    loadGroupPageData(true);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 通知服务器修改群头像
     */
    private void updateGroupAvatar(boolean me) {

        // Reads members, which must be non-null here. Uids of 0, as optLong returns for a missing
        // or unreadable uid, are skipped, and with me set the current user is left out, as the
        // exit path needs.
        List<Long> listId = new ArrayList<Long>();
        for (int i = 0; i < members.length(); i++) {
            JSONObject obj = members.optJSONObject(i);
            if (obj != null) {
                Long userId = obj.optLong("uid");
                // Example: uids 5, 0 and 9 with me false give the list 5, 9; with me true and the
                // current user 9, only 5 remains.
                if (userId != 0) {
                    if (me) {
                        if (userId != SessionManager.getInstance().getCurrentUser().uid) {
                            listId.add(userId);
                        }
                    } else {
                        listId.add(userId);
                    }
                }
            }
        }

        // The joined avatar string is sent as extra.avatar with channel.infoUpdate; on success
        // CHANNEL_INFO is requested again.
        String avatar = GroupChannelHelper.joinAvatarUrls(listId);
        JSONObject object = new JSONObject();
        try {
            object.put("avatar", avatar);
            JSONObject packetContent = new JSONObject();
            packetContent.put("channelId", targetId);
            packetContent.put("uid", SessionManager.getInstance().getCurrentUser().uid);
            packetContent.put("extra", object);
            HttpTransport.postPacket("/whmp/channel.infoUpdate", packetContent.toString(), new ResponseCallback() {
                @Override
                public void onResult(JSONObject result, int code, String msg) {
                    if (code == 0) {
                        ApiRequests.sendRequest(ApiRequests.CHANNEL_INFO, targetId);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Grid adapter with a single view type that keeps no data: it reads members, msgType and the
     * entry flags from the page, so the page calls notifyDataSetChanged after changing them.
     */
    private class MemberAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates MemberViewHolder.
            bindMemberHolder((MemberViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMemberHolder(parent, viewType);
        }

        public MemberViewHolder createMemberHolder(ViewGroup parent, int viewType) {
            return new MemberViewHolder(getContext().getLayoutInflater()
                    .inflate(R.layout.lilithchat_sdk_group_member_list_item, parent, false));
        }

        public void bindMemberHolder(MemberViewHolder holder, int position) {

            // Action cells take the last positions: remove at count-1 and add at count-2 when both
            // are shown, or add alone at count-1. Example: 10 members with both give count 12,
            // members at 0 to 9, add at 10 and remove at 11.
            int count = getItemCount();

            if (msgType == 5) {
                // 39 members leave room for the add entry only (see getItemCount)
                if (showAddEntry && isSelfInGroup && members.length() != 39) {
                    if (position == count - 1) {
                        holder.rootView.setBackgroundResource(R.drawable.lilithchat_sdk_white_item_selector);
                        holder.avatarView.setImageDrawable(getResources().getDrawable(R.drawable.lilithchat_sdk_group_detail_icon_delete));
                        holder.nicknameView.setText("");
                        // This tag is what onClick tests to tell action cells from member cells.
                        holder.rootView.setTag(REMOVE_TAG);
                    } else if (position == count - 2) {
                        holder.rootView.setBackgroundResource(R.drawable.lilithchat_sdk_white_item_selector);
                        holder.avatarView.setImageDrawable(getResources().getDrawable(R.drawable.lilithchat_sdk_group_detail_icon_add));
                        holder.nicknameView.setText("");
                        holder.rootView.setTag(ADD_TAG);
                    } else {
                        bindMemberItem(holder, position);
                    }
                } else if (showAddEntry) {
                    // Without the remove cell the add cell takes the last position; this branch
                    // also covers 39 members when isSelfInGroup is true, which matches the count
                    // of 40.
                    if (position == count - 1) {
                        holder.rootView.setBackgroundResource(R.drawable.lilithchat_sdk_white_item_selector);
                        holder.avatarView.setImageDrawable(getResources().getDrawable(R.drawable.lilithchat_sdk_group_detail_icon_add));
                        holder.nicknameView.setText("");
                        holder.rootView.setTag(ADD_TAG);
                    } else {
                        bindMemberItem(holder, position);
                    }
                } else {
                    bindMemberItem(holder, position);
                }
            } else {
                bindMemberItem(holder, position);
            }
        }

        private void bindMemberItem(MemberViewHolder holder, int position) {
            // position indexes members directly, which holds because the action cells come after
            // all members; with 45 members and both action cells, positions 0 to 37 show the first
            // 38 members.
            JSONObject obj = members.optJSONObject(position);
            holder.rootView.setBackgroundResource(R.drawable.lilithchat_sdk_white_item_selector);
            // Channel members are drawn from UserInfoCache, which fetchUserInfos fills in
            // bindGroupMembers, and nothing is set when the cache has no entry; the other branches
            // read avatar_url and nickname from the member JSON.
            if (msgType == 5) {
                long uid = obj.optLong("uid");
                UserBasicInfo basicInfo = UserInfoCache.getInstance().getUserInfo(uid);
                if (basicInfo != null) {
                    GlideImageHelper.loadImage(holder.avatarView, basicInfo.avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar);
                    holder.nicknameView.setText(basicInfo.nickname);
                }
            } else {
                GlideImageHelper.loadImage(holder.avatarView, obj.optString("avatar_url"), R.drawable.lilithchat_sdk_user_default_avatar);
                holder.nicknameView.setText(obj.optString("nickname"));
            }
            // The member JSON becomes the view's tag, which the page hook receives with the view
            // when the cell is clicked.
            holder.rootView.setTag(obj);
        }

        @Override
        public int getItemCount() {
            // 40 is the cap, kept for channels with 40 or more members and for other types with
            // more than 40; with members null the grid has no cells.
            int count = 40;
            if (members != null) {
                if (msgType == 5) {
                    // Below 40 channel members the count grows by the action cells, following the
                    // same rules as updateListHeight.
                    if (members.length() < 40) {
                        if (members.length() == 39) {
                            count = showAddEntry ? members.length() + 1 : members.length();
                        } else {
                            if (showAddEntry && isSelfInGroup) {
                                count = members.length() + 2;
                            } else if (showAddEntry) {
                                count = members.length() + 1;
                            } else {
                                count = members.length();
                            }
                        }
                    }
                } else {
                    // Other types never get action cells.
                    if (members.length() <= 40) {
                        count = members.length();
                    }
                }
            } else {
                count = 0;
            }
            return count;
        }

        class MemberViewHolder extends RecyclerView.ViewHolder {

            View rootView;

            ImageView avatarView;

            TextView nicknameView;

            /**
             * Finds the avatar and nickname views in the item layout and sends clicks on the whole
             * cell to the page's onClick.
             */
            public MemberViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                avatarView = (ImageView) itemView.findViewById(R.id.lilithchat_sdk_iv_avatar);
                nicknameView = (TextView) itemView.findViewById(R.id.lilithchat_sdk_tv_nickname);
                rootView.setOnClickListener(ChatInfoPage.this);
            }
        }
    }

}
