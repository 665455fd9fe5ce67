/*
 * Lets the user look up another user by numeric uid and send a friend request. Each edit clears
 * old results and echoes the text into the header highlighter. Tapping that header, pressing the
 * keyboard search action, or showing the page with text already entered calls search. search
 * validates the input, waits on two tasks through Task2.all (the friend uid set, reused once
 * loaded, and the user.search response), then updates the views in a Runnable posted through
 * ThreadManager. The adapter uses friendUids, requestedUids and the current user to label each
 * row's button Add, Added or Requested, or to hide it. Tapping Add records the uid and posts
 * friend.sendRequest tagged with requestSource.
 */
package sh.lilith.lilithchat.pages.contact;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.cache.HttpTransport;
import sh.lilith.lilithchat.common.cache.ResponseCallback;
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.common.page.ToolbarStatePage;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;
import sh.lilith.lilithchat.lib.task.Continuation;
import sh.lilith.lilithchat.lib.task.Task2;
import sh.lilith.lilithchat.lib.task.TaskBody;
import sh.lilith.lilithchat.lib.task.TaskEmitter;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.util.GlideImageHelper;
import sh.lilith.lilithchat.lib.util.ViewUtils;
import sh.lilith.lilithchat.pojo.UserInfo2;

@InsertPageLayoutByName(
        parent = "lilithchat_sdk_layout_content_container",
        value = "lilithchat_sdk_page_add_contact_search"
)
public class AddContactSearchPage extends ToolbarStatePage implements TextWatcher,
        View.OnClickListener, TextView.OnEditorActionListener {

    @InjectViewByName("lilithchat_sdk_lv_search_result")
    private ListView resultList;

    /**
     * listenerTypes registers this page as the header's click listener, so a tap on it reaches
     * onClick and starts a search.
     */
    @InjectViewByName(value = "lilithchat_sdk_layout_add_contact_search_header", listenerTypes = { View.OnClickListener.class } )
    private View searchHeader;

    @InjectViewByName("lilithchat_sdk_tv_search_text_highlighter")
    private TextView searchHighlighter;

    /**
     * Lazily injected once initSearchBox inflates the search box layout; the page is registered as
     * both its editor action listener and its text watcher.
     */
    @InjectViewByName(value = "lilithchat_sdk_et_search",
            listenerTypes = { TextView.OnEditorActionListener.class, TextWatcher.class },
            lazy = true
    )
    private EditText searchInput;

    private JSONArray results;
    private SearchResultAdapter adapter;

    /**
     * Null until a friend-list fetch succeeds; after that, later searches pass this set through
     * unchanged instead of fetching again.
     */
    private Set<Long> friendUids;
    /**
     * Sent as request_source with each friend request; set by presetQuery and restored from saved
     * state.
     */
    private int requestSource;
    /**
     * Uids requested while this page lives, so recycled rows keep showing Requested for them.
     */
    private Set<Long> requestedUids = new HashSet<>();
    private UserInfo2 currentUser = SessionManager.getInstance().getCurrentUser();

    public AddContactSearchPage(PageActivity context) {
        super(context);
        // The search box is inflated first so that searchInput is injected before presetQuery,
        // state restore or the lifecycle callbacks use it.
        initSearchBox();
        showContentNow();
    }

    private void initSearchBox() {
        lazyInitializeLayout(R.layout.lilithchat_sdk_contact_search_box_simple, getAppBarContainer(), true);
    }

    private void showContentNow() {
        adapter = new SearchResultAdapter();
        resultList.setAdapter(adapter);
    }

    /**
     * A uid of 0 or less leaves the input untouched; for example presetQuery(0L, 2) only records
     * source 2. Any other uid is written into the input, which fires afterTextChanged, and the
     * cursor is moved to the end.
     */
    public AddContactSearchPage presetQuery(long uid, int requestSource) {
        if (uid > 0) {
            searchInput.setText(String.valueOf(uid));
            searchInput.setSelection(searchInput.length());
        }

        this.requestSource = requestSource;
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read back in onRestoreInstanceState.
        outState.putString("current_search_text", searchInput.getText().toString());
        outState.putInt("request_source", requestSource);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Falls back to an empty string when the key is absent; requestSource falls back to 0.
        searchInput.setText(savedInstanceState.getString("current_search_text", ""));
        requestSource = savedInstanceState.getInt("request_source");
    }

    @Override
    public void onShow() {
        super.onShow();

        // Searches on every show whenever the input holds text, for example a uid set through
        // presetQuery.
        if (searchInput.getText().length() > 0) {
            search();
        }
    }

    @Override
    public void onShown() {
        super.onShown();

        // The keyboard is focused only when there is nothing to search yet.
        if (searchInput.length() == 0) {
            ViewUtils.setKeyboardFocus(searchInput);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.lilithchat_sdk_layout_add_contact_search_header) {
            search();
        } else if (id == R.id.lilithchat_sdk_btn_action) {
            // The tag is the row's uid, set in getView; a view with any other tag does nothing.
            if (v.getTag() instanceof Long) {
                long uid = (Long)v.getTag();
                // The button is disabled and the uid recorded before the request is sent, so the
                // row shows Requested at once. A failed request only shows a toast; the uid stays
                // in requestedUids.
                v.setEnabled(false);
                ((Button)v).setText(R.string.lilithchat_sdk_requested);
                requestedUids.add(uid);

                HttpTransport.postPacket(
                        "/whmp/friend.sendRequest",
                        "{\"uid\": " + currentUser.uid + ", \"request_source\": " + requestSource + ", \"target_uid\": " + uid + "}",
                        new ResponseCallback() {
                            @Override
                            public void onResult(JSONObject response, int resultCode, String msg) {
                                if (resultCode != 0) {
                                    ToastHelper.showToast(getString(R.string.lilithchat_sdk_network_error));
                                }
                            }
                        });
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed; returning false for other actions lets default
        // handling run.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            search();
            return true;
        }
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit discards the previous results; the adapter is notified only if there were
        // results to remove.
        if (results != null) {
            results = null;
            adapter.notifyDataSetChanged();
        }

        // Leaves any loading or error state and echoes the typed text into the header highlighter.
        showContent();
        searchHighlighter.setText(s.toString());
    }

    private void search() {
        // validateQuery has already shown a toast when it returns null, so this returns silently.
        final String keyword = validateQuery();
        if (TextUtils.isEmpty(keyword)) {
            return;
        }

        // close the keyboard
        ViewUtils.hideSoftKeyboard((View) searchInput);

        showLoading(R.string.lilithchat_sdk_searching);
        // friend uids (reused once loaded) and search results are fetched together
        Task2.all(friendUids != null ? Task2.of(friendUids) : Task2.create(new TaskBody<Set<Long>>() {
            @Override
            public void run(final TaskEmitter<Set<Long>> emitter) {
                // An error emits null, which leaves friendUids null so the next search fetches the
                // list again.
                ApiRequests.fetchFriendList(currentUser.uid, false, false, new JsonResponseCallback<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject data, boolean cached, int progress, int errCode, String errMsg) {
                        if (errCode == 0) {
                            JSONArray friends = data.optJSONArray("list");
                            Set<Long> uids = new HashSet<>();
                            // A response without a list gives an empty set rather than null, so
                            // the friend list still counts as loaded.
                            for (int i = 0; friends != null && i < friends.length(); ++i) {
                                uids.add(friends.optJSONObject(i).optLong("uid"));
                            }

                            emitter.emit(uids);
                        } else {
                            emitter.emit(null);
                        }
                    }

                });
            }
        }), Task2.create(new TaskBody<JSONArray>() {
            @Override
            public void run(final TaskEmitter<JSONArray> emitter) {
                // validateQuery accepts only text that Long.parseLong reads as a nonzero number
                // (digits with an optional sign), so inserting the keyword into the quoted JSON
                // keeps it well formed.
                HttpTransport.postPacket("/whmp/user.search", "{\"type\": 1, \"keyword\": \"" + keyword + "\"}", new ResponseCallback() {
                    @Override
                    public void onResult(JSONObject response, int resultCode, String msg) {
                        if (resultCode == 0) {
                            JSONArray data = response.optJSONArray("list");
                            // A missing list becomes an empty array, which shows "not found"; null
                            // is kept for failed requests and shows a network error.
                            emitter.emit(data == null ? new JSONArray() : data);
                        } else {
                            emitter.emit(null);
                        }
                    }
                });
            }
        })).then(new Continuation<Object[]>() {
            @Override
            public Object[] apply(final Object[] values) {
                ThreadManager.post(new Runnable() {
                    @Override
                    public void run() {
                        searchHeader.setVisibility(View.GONE);
                        // values follow the order of the tasks given to Task2.all: index 0 holds
                        // the friend uid set and index 1 holds the search results.
                        friendUids = (Set<Long>) values[0];
                        results = (JSONArray) values[1];

                        // Null means the search request failed, and an empty array means no user
                        // matched; for example three matches notify the adapter and show the list.
                        if (results == null) {
                            showError(R.string.lilithchat_sdk_network_error, false, 0, 0);
                        } else if (results.length() == 0) {
                            showError(R.string.lilithchat_sdk_player_not_found, false, 0, 0);
                        } else {
                            adapter.notifyDataSetChanged();
                            showContent();
                        }
                    }
                });

                // Nothing is chained after this continuation, so it returns null.
                return null;
            }
        });
    }

    /**
     * Trims the input, then rejects it with a toast if it is empty, does not parse as a long, or
     * parses to 0. For example " 12345 " returns "12345", while "abc" and "0" both leave uid at 0
     * and return null.
     */
    private String validateQuery() {
        String keyword = searchInput.getText().toString().trim();
        if (keyword.length() == 0) {
            ToastHelper.showToast(getString(R.string.lilithchat_sdk_uid_non_empty_required));
            return null;
        }

        long uid = 0;
        try {
            uid = Long.parseLong(keyword);
        } catch (Exception e) {}

        if (uid == 0) {
            ToastHelper.showToast(getString(R.string.lilithchat_sdk_input_is_invalid));
            return null;
        }

        return keyword;
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private class SearchResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns 0 while results is null, which is the state after an edit or before the
            // first search.
            return results != null ? results.length() : 0;
        }

        @Override
        public Object getItem(int position) {
            return results.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.lilithchat_sdk_common_list_item, parent, false);

                ((ViewStub) convertView.findViewById(R.id.lilithchat_sdk_vs_content)).inflate();

                holder.avatar = (ImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_avatar);
                holder.title = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_title);
                holder.subtitle = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_subtitle);
                holder.action = (Button) convertView.findViewById(R.id.lilithchat_sdk_btn_action);

                // The button is shown and given its listener once, when the row is created; its
                // text and enabled state are set for each bind below.
                holder.action.setVisibility(View.VISIBLE);
                holder.action.setOnClickListener(AddContactSearchPage.this);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject itemData = (JSONObject) getItem(position);
            long uid = itemData.optLong("uid");

            GlideImageHelper.loadImage(holder.avatar, itemData.optString("avatar_url"), R.drawable.lilithchat_sdk_user_default_avatar);
            holder.title.setText(itemData.optString("nickname"));
            holder.subtitle.setText(getString(R.string.lilithchat_sdk_uid, uid));
            // onClick reads this tag to learn which user to request.
            holder.action.setTag(uid);

            // Checked in order: yourself, then friend, then already requested, then Add. A uid
            // that is both a friend and requested therefore shows Added. Each branch sets
            // visibility and enabled state because rows are recycled.
            if (currentUser.uid == uid) {
                // hide the button, the user is yourself
                holder.action.setVisibility(View.GONE);
            } else if (friendUids != null && friendUids.contains(uid)) {
                // disable the button, the user is already your friend
                holder.action.setVisibility(View.VISIBLE);
                holder.action.setEnabled(false);
                holder.action.setText(R.string.lilithchat_sdk_added);
            } else if (requestedUids.contains(uid)) {
                holder.action.setVisibility(View.VISIBLE);
                holder.action.setEnabled(false);
                holder.action.setText(R.string.lilithchat_sdk_requested);
            } else {
                holder.action.setVisibility(View.VISIBLE);
                holder.action.setEnabled(true);
                holder.action.setText(R.string.lilithchat_sdk_add);
            }

            return convertView;
        }

        class ViewHolder {
            private ImageView avatar;
            private TextView title;
            private TextView subtitle;
            private Button action;
        }
    }
}
