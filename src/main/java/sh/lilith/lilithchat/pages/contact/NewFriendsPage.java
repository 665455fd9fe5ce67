/*
 * Shows the current user's pending friend requests as a searchable list and lets them accept or
 * delete each one. Requests are read from the local DAO on a background thread and handed to the
 * UI thread as allRequests and shownRequests. At the same time a friend-list fetch fills addedUids
 * so that rows for existing friends show "Added". The adapter renders shownRequests, and the
 * search box rebuilds that list by nickname once typing settles. The accept button and the
 * long-press delete find their request through the tags that getView puts on each row's views.
 */
package sh.lilith.lilithchat.pages.contact;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.cache.HttpTransport;
import sh.lilith.lilithchat.common.cache.ResponseCallback;
import sh.lilith.lilithchat.common.db.NewFriendReqDao;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.common.page.ListPage;
import sh.lilith.lilithchat.common.page.OptionMenuPage;
import sh.lilith.lilithchat.common.ui.DrawableEditText;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.util.GlideImageHelper;
import sh.lilith.lilithchat.lib.util.ViewUtils;
import sh.lilith.lilithchat.pojo.NewFriendReq;
import sh.lilith.lilithchat.pojo.UserInfo2;

public class NewFriendsPage extends ListPage
        implements TextWatcher, View.OnClickListener, View.OnLongClickListener,
        DrawableEditText.DrawableClickListener {

    /**
     * Assigned only when the top-bar stub exists; onItemClick and onDrawableClick use it.
     */
    private DrawableEditText searchBox;
    private NewFriendsAdapter adapter;
    /**
     * Time of the latest edit, which the delayed filter runnable compares against to debounce
     * typing.
     */
    private long lastInputTime;
    /**
     * Full result of the last DAO read; each successful load replaces the list itself rather than
     * copying into it.
     */
    private List<NewFriendReq> allRequests = new ArrayList<NewFriendReq>();
    /**
     * The list the adapter actually reads; it is cleared and refilled in place so the adapter
     * keeps reading the same instance.
     */
    private List<NewFriendReq> shownRequests = new ArrayList<NewFriendReq>();
    /**
     * Uids that are already friends or were accepted on this page; getView checks it to show the
     * disabled "Added" state.
     */
    private Set<Long> addedUids = new HashSet<Long>();
    /**
     * Read once at construction; its uid goes into every request and is used to spot requests the
     * user sent themselves.
     */
    private UserInfo2 user;

    /**
     * The list stays in the loading state until the first loadRequests finishes, which onShown
     * starts.
     */
    public NewFriendsPage(PageActivity context) {
        super(context);

        setTitle(R.string.lilithchat_sdk_new_friends);
        user = SessionManager.getInstance().getCurrentUser();
        initAdapter();
        showLoading();
    }

    @Override
    protected void onTopBarStubReady(ViewStub topBarStub) {
        if (topBarStub != null) {
            topBarStub.setLayoutResource(R.layout.lilithchat_sdk_contact_search_box);
            topBarStub.inflate();

            searchBox = (DrawableEditText) findViewById(R.id.lilithchat_sdk_et_search);
            // Enables direction 2 of the search box drawable, the same value onDrawableClick
            // treats as the clear action.
            searchBox.setDirectionEnable(2);
            searchBox.setDrawableClickListener(this);
            searchBox.addTextChangedListener(this);
        }
    }

    private void initAdapter() {
        adapter = new NewFriendsAdapter();
        getListView().setAdapter(adapter);
    }

    @Override
    public void onShown() {
        super.onShown();

        // Reloading each time the page is shown picks up requests added or deleted since the last
        // visit.
        loadRequests();
    }

    /**
     * Starts two independent async paths, a local DAO read and a server friend fetch; either can
     * finish first, and both refresh the adapter when done.
     */
    private void loadRequests() {
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                final List<NewFriendReq> requests = NewFriendReqDao.getAll();

                // The lists and adapter are touched only back on the UI thread.
                ThreadManager.post(new Runnable() {
                    @Override
                    public void run() {
                        // On an empty result the error view replaces the content, and both lists
                        // keep their previous contents.
                        if (requests.size() == 0) {
                            showError(R.string.lilithchat_sdk_no_new_friends, false, 0, 0);
                        } else {
                            showContent();
                            // shownRequests is reset to the full list whatever text is in the
                            // search box.
                            allRequests = requests;
                            shownRequests.clear();
                            shownRequests.addAll(requests);
                            adapter.notifyDataSetChanged();
                            restoreListState();
                        }
                    }
                });
            }
        });

        //fetch friend list in background
        ApiRequests.fetchFriendList(user.uid, false, false, new JsonResponseCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject data, boolean fromCache, int ec,
                    int serverErrorCode, String errMsg) {
                // Only a zero server error code is handled; entries without a uid are added as 0
                // by optLong.
                if (serverErrorCode == 0) {
                    JSONArray jsonArray = data.optJSONArray("list");
                    // The null check in the loop condition makes a missing "list" key a no-op.
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); ++i) {
                        addedUids.add(jsonArray.optJSONObject(i).optLong("uid"));
                    }
                    adapter.notifyDataSetChanged();
                    restoreListState();
                }
            }
        });
    }

    @Override
    public void onClick(final View view) {
        // Views whose tag is not a request are ignored; getView tags each action button with its
        // request.
        if (!(view.getTag() instanceof NewFriendReq)) {
            return;
        }

        final NewFriendReq req = (NewFriendReq) view.getTag();
        // The button is updated at once; addedUids keeps the "Added" state when the row is rebound
        // before the server replies.
        view.setEnabled(false); //disable the add button
        ((Button) view).setText(R.string.lilithchat_sdk_added); //change text to "Added"
        addedUids.add(req.uid);

        // The body is built by concatenating two numbers, e.g. uid 42 and request 7 give {"uid":
        // 42, "request_id": 7}.
        HttpTransport.postPacket("/whmp/friend.acceptRequest",
                "{\"uid\": " + user.uid + ", \"request_id\": " + req.requestId + "}", new ResponseCallback() {
            @Override
            public void onResult(JSONObject result, int status, String msg) {
                // On success the cached friend list is refreshed and other pages are told the
                // contacts changed.
                if (status == 0) {
                    //friend list changed
                    ApiRequests.sendRequest(ApiRequests.FRIEND_LIST, Long.valueOf(user.uid));
                    MessageDispatcher.getInstance().post(MessageEvent.MessageType.CONTACT_LIST_CHANGED, (Object) null);
                } else {
                    //re-enable the add button and change text back to "Add"
                    addedUids.remove(req.uid);
                    adapter.notifyDataSetChanged();
                    ToastHelper.showToast(getString(R.string.lilithchat_sdk_network_error));
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping any row only dismisses the keyboard.
        ViewUtils.hideSoftKeyboard((View) searchBox);
    }

    @Override
    public boolean onLongClick(final View view) {
        // Long-pressing a row background opens a one-item menu, so only position 0 (delete) is
        // acted on.
        new OptionMenuPage(getContext())
                .addItem(getString(R.string.lilithchat_sdk_delete), true)
                .setOnOptionMenuItemClickListener(new OptionMenuPage.OnOptionMenuItemClickListener() {
                    @Override
                    public void onOptionMenuItemClicked(int position) {
                        if (position == 0) {
                            // The background view's tag holds the request that getView last bound
                            // to that row.
                            NewFriendReq request = (NewFriendReq)view.getTag();
                            if (request != null) {
                                NewFriendReqDao.delete(request);
                            }
                            // The delete runs on the UI thread, and the reload then rereads every
                            // request from the DAO.
                            loadRequests();
                        }
                    }
                })
                .showMenu((Object) null);

        // Returning true consumes the long press so no click follows.
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, final int count) {

    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Each edit stamps the time and schedules a check 220 ms later, and only a check that
        // finds 200 ms without new input filters. With edits at t=0 and t=100, the first check at
        // 220 sees 120 ms and returns; the second at 320 sees 220 ms and filters.
        lastInputTime = System.currentTimeMillis();

        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - lastInputTime < 200) {
                    return;
                }

                shownRequests.clear();

                // An empty query restores every loaded request.
                if (s.length() == 0) {
                    shownRequests.addAll(allRequests);
                } else {
                    // Case-insensitive substring match on the nickname.
                    String searchTag = s.toString().toLowerCase();
                    for (NewFriendReq req : allRequests) {
                        if (req.nickname.toLowerCase().contains(searchTag)) {
                            shownRequests.add(req);
                        }
                    }
                }

                adapter.notifyDataSetChanged();
            }
        }, 220);
    }

    @Override
    public boolean onDrawableClick(View view, int orientation, Drawable drawable) {
        // Clearing the text fires afterTextChanged, which restores the full list.
        if (orientation == 2) {
            searchBox.setText("");
            return true;
        }

        return false;
    }

    private class NewFriendsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The adapter reads only shownRequests, so filtering never changes allRequests.
            return shownRequests.size();
        }

        @Override
        public Object getItem(int position) {
            return shownRequests.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id changes whenever the filter changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Listeners are attached once when the row is inflated, and the tags are refreshed on
            // every bind.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = LayoutInflater.from(getContext()).inflate(R.layout.lilithchat_sdk_common_list_item, parent, false);
                ((ViewStub) convertView.findViewById(R.id.lilithchat_sdk_vs_content)).inflate();

                viewHolder.background = (LinearLayout) convertView.findViewById(R.id.lilithchat_sdk_ll_item_background);
                viewHolder.avatar = (ImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_avatar);
                viewHolder.title = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_title);
                viewHolder.subtitle = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_subtitle);
                viewHolder.actionButton = (Button) convertView.findViewById(R.id.lilithchat_sdk_btn_action);
                viewHolder.statusText = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_status);

                viewHolder.actionButton.setVisibility(View.VISIBLE);
                viewHolder.actionButton.setOnClickListener(NewFriendsPage.this);
                viewHolder.background.setOnLongClickListener(NewFriendsPage.this);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            NewFriendReq data = (NewFriendReq) getItem(position);

            // avatar
            GlideImageHelper.loadImage(viewHolder.avatar, data.avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar);

            // user name
            viewHolder.title.setText(data.nickname);

            // friend request source
            viewHolder.subtitle.setText(requestSourceText(data.requestSource));

            // button
            viewHolder.actionButton.setTag(data);
            // Both views carry the request so the click and long-click handlers can recover it.
            viewHolder.background.setTag(data);
            // A recycled row may have shown the status before, so it is hidden first and shown
            // again only for expired requests.
            viewHolder.statusText.setVisibility(View.GONE);
            long now = System.currentTimeMillis();
            // A request whose uid is the user's own gets no button at all.
            if (user.uid == data.uid) {
                // self-added request
                viewHolder.actionButton.setVisibility(View.GONE);
            } else {
                // An added uid takes precedence over expiry, so a request accepted after more than
                // three days still shows "Added".
                if (addedUids.contains(data.uid)) {
                    viewHolder.actionButton.setVisibility(View.VISIBLE);
                    viewHolder.actionButton.setEnabled(false);
                    viewHolder.actionButton.setText(R.string.lilithchat_sdk_added);
                } else if (now - data.timestamp > 259200000L) {
                    // requests older than three days are shown as expired
                    viewHolder.actionButton.setVisibility(View.GONE);
                    viewHolder.statusText.setVisibility(View.VISIBLE);
                } else {
                    // Enabled state and text are set explicitly because a recycled row may still
                    // be disabled or read "Added".
                    viewHolder.actionButton.setVisibility(View.VISIBLE);
                    viewHolder.actionButton.setEnabled(true);
                    viewHolder.actionButton.setText(R.string.lilithchat_sdk_accept);
                }
            }

            return convertView;
        }


        /**
         * Caches the child views of a row so recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            private LinearLayout background;
            private ImageView avatar;
            private TextView title;
            private TextView subtitle;
            private Button actionButton;
            private TextView statusText;
        }
    }

    /**
     * Maps a request-source code to its display text; codes 3 and 5 share the guild text, and any
     * other code yields an empty subtitle.
     */
    private String requestSourceText(int status) {
        switch (status) {
            case 1:
                return getString(R.string.lilithchat_sdk_request_source_encountered_on_map);
            case 2:
                return getString(R.string.lilithchat_sdk_request_source_found_you_through_search);
            case 3:
            case 5:
                return getString(R.string.lilithchat_sdk_request_source_met_through_guild);
            case 4:
                return getString(R.string.lilithchat_sdk_request_source_met_through_private_chat);
        }
        return "";
    }
}
