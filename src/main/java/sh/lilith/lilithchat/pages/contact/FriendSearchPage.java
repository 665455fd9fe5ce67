/*
 * Lists the game users returned for a contact type and lets the current user send friend requests
 * to them. loadContacts fetches the user's friend uid set and the user list in parallel, stores
 * the list in allContacts and copies it into shownContacts, which the adapter displays. Typing in
 * the search box filters shownContacts by nickname after a short debounce. Each row's action
 * button shows whether the uid is the user, a friend, already requested on this page, or addable.
 * friendUids and requestedUids are shared by the loader, click handler and adapter to keep button
 * states right across view recycling.
 */
package sh.lilith.lilithchat.pages.contact;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.common.page.ListPage;
import sh.lilith.lilithchat.common.ui.DrawableEditText;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;
import sh.lilith.lilithchat.lib.task.Continuation;
import sh.lilith.lilithchat.lib.task.Task2;
import sh.lilith.lilithchat.lib.task.TaskBody;
import sh.lilith.lilithchat.lib.task.TaskEmitter;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.util.GlideImageHelper;
import sh.lilith.lilithchat.lib.util.ViewUtils;
import sh.lilith.lilithchat.pojo.UserInfo2;

public class FriendSearchPage extends ListPage implements TextWatcher, View.OnClickListener, DrawableEditText.DrawableClickListener {
    private FriendListAdapter adapter;
    private DrawableEditText searchBox;

    /**
     * allContacts holds every user from loading; shownContacts is the filtered subset the adapter
     * reads by position.
     */
    private List<JSONObject> allContacts = new ArrayList<>();
    private List<JSONObject> shownContacts = new ArrayList<>();
    /**
     * Time of the latest text change, read by the delayed filter runnable to debounce typing.
     */
    private long lastInputTime;
    /**
     * Null until the friend list loads, and set back to null when that fetch fails, so the next
     * load requests it again.
     */
    private Set<Long> friendUids;
    /**
     * Uids requested from this page; lets recycled rows keep the requested state since nothing
     * else records it.
     */
    private Set<Long> requestedUids = new HashSet<>();
    private UserInfo2 currentUser;

    /**
     * The constructor is private so pages are built through newInstance, which stores the bundle
     * values that onShow and loadContacts read.
     */
    private FriendSearchPage(PageActivity activity) {
        super(activity);
        currentUser = SessionManager.getInstance().getCurrentUser();
        initAdapter();
        // Loading stays visible from construction until loadContacts produces content or an error.
        showLoading();
    }

    public static FriendSearchPage newInstance(PageActivity activity, String title, int contactType) {
        FriendSearchPage fragment = new FriendSearchPage(activity);
        Bundle args = fragment.getBundle();
        args.putString("param_title", title);
        args.putInt("param_contact_type", contactType);
        return fragment;
    }

    @Override
    protected void onTopBarStubReady(ViewStub stub) {
        if (stub != null) {
            stub.setLayoutResource(R.layout.lilithchat_sdk_contact_search_box);
            stub.inflate();

            searchBox = (DrawableEditText) findViewById(R.id.lilithchat_sdk_et_search);
            // Enables drawable clicks for direction 2, the same value onDrawableClick handles to
            // clear the text.
            searchBox.setDirectionEnable(2);
            searchBox.setDrawableClickListener(this);
            searchBox.addTextChangedListener(this);
        }
    }

    private void initAdapter() {
        adapter = new FriendListAdapter();
        getListView().setAdapter(adapter);
    }

    @Override
    public void onShow() {
        super.onShow();
        setTitle(getBundle().getString("param_title"));
    }

    @Override
    public void onShown() {
        super.onShown();
        loadContacts();
    }

    private void loadContacts() {
        showLoading();

        // Both requests run through Task2.all and their results arrive in argument order:
        // objects[0] is the friend uid set and objects[1] the user array. A friendUids set from an
        // earlier load is wrapped with Task2.of instead of being fetched again.
        Task2.all(friendUids != null ? Task2.of(friendUids) :
                Task2.create(new TaskBody<Set<Long>>() {
                    @Override
                    public void run(final TaskEmitter<Set<Long>> taskEmitter) {
                        ApiRequests.fetchFriendList(currentUser.uid, false, false,
                                new JsonResponseCallback<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject responseObject, boolean responseByCache, int cmd, int errorCode, String errorMessage) {
                                        if (errorCode == 0) {
                                            JSONArray list = responseObject.optJSONArray("list");
                                            Set<Long> set = new HashSet<>();
                                            // A missing list yields an empty set; a nonzero
                                            // errorCode emits null instead.
                                            for (int i = 0; list != null && i < list.length(); i++) {
                                                set.add(list.optJSONObject(i).optLong("uid"));
                                            }
                                            taskEmitter.emit(set);
                                        } else {
                                            taskEmitter.emit(null);
                                        }
                                    }
                                });
                    }
                }),
                Task2.create(new TaskBody<JSONArray>() {
                    @Override
                    public void run(final TaskEmitter<JSONArray> taskEmitter) {
                        // Builds the request body by concatenation, e.g. contact type 1 and uid 42
                        // give {"type": 1, "uid": 42}.
                        String requestJson = "{\"type\": " + getBundle().getInt("param_contact_type") +
                                ", \"uid\": " + currentUser.uid + "}";
                        HttpTransport.postPacket("/whmp/game.users", requestJson, new ResponseCallback() {
                            @Override
                            public void onResult(JSONObject jsonObject, int errno, String errmsg) {
                                if (errno == 0) {
                                    JSONArray list = jsonObject.optJSONArray("list");
                                    // A missing list becomes an empty array, so only a request
                                    // error (null) leads to the error view.
                                    taskEmitter.emit(list == null ? new JSONArray() : list);
                                } else {
                                    taskEmitter.emit(null);
                                }
                            }
                        });
                    }
                })
        ).then(new Continuation<Object[]>() {
            @Override
            public Object[] apply(final Object[] objects) {
                // The results are applied in a Runnable handed to ThreadManager.post rather than
                // inside the continuation itself.
                ThreadManager.post(new Runnable() {
                    @Override
                    public void run() {
                        friendUids = (Set<Long>) objects[0];
                        JSONArray allSugs = (JSONArray) objects[1];
                        // A failed user list shows the network error with retry; a failed friend
                        // fetch alone still shows the list, with no row marked as added.
                        if (allSugs == null) {
                            showError(R.string.lilithchat_sdk_network_error, true, 0, 0);
                            return;
                        }
                        for (int i = 0; i < allSugs.length(); i++) {
                            allContacts.add(allSugs.optJSONObject(i));
                        }
                        // shownContacts takes the full list, so the page opens unfiltered.
                        shownContacts.addAll(allContacts);
                        adapter.notifyDataSetChanged();
                        showContent();
                    }
                });
                return null;
            }
        });
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof Long) {
            long uid = (long) tag;
            // The button is disabled and relabelled before the request is sent, and requestedUids
            // keeps that state for rows rebuilt by getView; an error only shows a toast and leaves
            // the button disabled.
            v.setEnabled(false);
            ((Button) v).setText(R.string.lilithchat_sdk_requested);
            requestedUids.add(uid);
            // request_source is sent as the fixed value 3 alongside the requester and target uids.
            HttpTransport.postPacket("/whmp/friend.sendRequest", "{\"uid\": " + currentUser.uid +
                    ", \"request_source\": 3" +
                    ", \"target_uid\": " + uid + "}", new ResponseCallback() {
                @Override
                public void onResult(JSONObject jsonObject, int errno, String errmsg) {
                    if (errno != 0) {
                        ToastHelper.showToast(getString(R.string.lilithchat_sdk_network_error));
                    }
                }
            });
        }
    }

    @Override
    protected boolean onRetry() {
        // Retry reruns the load, reusing friendUids if it loaded earlier while always requesting
        // the user list again.
        loadContacts();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row clicks only hide the soft keyboard.
        ViewUtils.hideSoftKeyboard((View) searchBox);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // Each change stamps the time and schedules a check 220 ms later, and a run that finds
        // under 200 ms since the latest change exits. With keys at 0 and 100 ms, the run at 220 ms
        // sees 120 ms and skips, and the run at 320 ms sees 220 ms and filters.
        lastInputTime = System.currentTimeMillis();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - lastInputTime < 200L) {
                    return;
                }

                shownContacts.clear();
                if (editable.length() == 0) {
                    shownContacts.addAll(allContacts);
                } else {
                    // Matching is a case-insensitive substring test on nickname, e.g. "li" matches
                    // "Oliver" and "MALIK"; an empty box restores every contact.
                    String s = editable.toString().toLowerCase();
                    for (JSONObject suggestion : allContacts) {
                        String name = suggestion.optString("nickname").toLowerCase();
                        if (name.contains(s)) {
                            shownContacts.add(suggestion);
                        }
                    }
                }

                adapter.notifyDataSetChanged();
            }
        }, 220);
    }

    @Override
    public boolean onDrawableClick(View v, int direction, Drawable drawable) {
        // Only direction 2 is handled; clearing the box triggers afterTextChanged, which restores
        // the full list after the debounce.
        switch (direction) {
            case 2:
                searchBox.setText("");
                return true;
        }
        return false;
    }

    private class FriendListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Counts shownContacts, so the list shows only the current filter result.
            return shownContacts.size();
        }

        @Override
        public Object getItem(int position) {
            return shownContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id changes whenever the filter moves a row.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row inflates its content stub once and sets the page as the button's click
            // listener; recycled rows reuse the holder stored in the view tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.lilithchat_sdk_common_list_item, parent, false);
                ((ViewStub) convertView.findViewById(R.id.lilithchat_sdk_vs_content)).inflate();
                holder.avatarView = (ImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_avatar);
                holder.nameView = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_title);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_subtitle);
                holder.actionButton = (Button) convertView.findViewById(R.id.lilithchat_sdk_btn_action);
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setOnClickListener(FriendSearchPage.this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject contact = (JSONObject) getItem(position);
            long uid = contact.optLong("uid");

            GlideImageHelper.loadImage(holder.avatarView,
                    contact.optString("avatar_url"),
                    R.drawable.lilithchat_sdk_user_default_avatar);
            holder.nameView.setText(contact.optString("nickname"));
            holder.subtitleView.setText(getString(R.string.lilithchat_sdk_uid, uid));
            // The uid is boxed to Long, which is the type onClick checks before sending a request.
            holder.actionButton.setTag(uid);
            // Checked in order: the user's own row hides the button, friends show added, requested
            // uids show requested, and others get an enabled add button. Each branch sets
            // visibility and enabled state because a recycled view keeps the previous row's
            // values.
            if (currentUser.uid == uid) {
                holder.actionButton.setVisibility(View.GONE);
            } else if (friendUids != null && friendUids.contains(uid)) {
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setEnabled(false);
                holder.actionButton.setText(R.string.lilithchat_sdk_added);
            } else if (requestedUids.contains(uid)) {
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setEnabled(false);
                holder.actionButton.setText(R.string.lilithchat_sdk_requested);
            } else {
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setEnabled(true);
                holder.actionButton.setText(R.string.lilithchat_sdk_add);
            }

            return convertView;
        }

        class ViewHolder {
            private ImageView avatarView;
            private TextView nameView;
            private TextView subtitleView;
            private Button actionButton;
        }
    }
}
