/*
 * Lists the current user's blacklist with a nickname filter, and removes an entry after a
 * long-press and the Delete menu choice. The full list is kept in blacklist and the filtered rows
 * in visibleItems; the adapter reads only visibleItems, and applyFilter rebuilds it from
 * blacklist. A load replaces blacklist with a new list and hands it to FriendListManager. A
 * removal takes the entry out locally first, posts blacklist.remove, and puts the entry back at
 * its old index if the server reports failure. Two fixed search strings show a toast with version
 * details or open CheckNetworkPage instead of filtering.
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
import android.widget.TextView;

import java.util.ArrayList;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.common.cache.HttpTransport;
import sh.lilith.lilithchat.common.cache.ResponseCallback;
import sh.lilith.lilithchat.common.friends.FriendListManager;
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.common.page.ListPage;
import sh.lilith.lilithchat.common.page.OptionMenuPage;
import sh.lilith.lilithchat.common.ui.DrawableEditText;
import sh.lilith.lilithchat.pages.chat.CheckNetworkPage;
import sh.lilith.lilithchat.pojo.ContactItem;
import sh.lilith.lilithchat.sdk.SdkSettings;

public class BlacklistPage extends ListPage implements TextWatcher, DrawableEditText.DrawableClickListener {
    /**
     * Null until onTopBarStubReady inflates the search box.
     */
    private DrawableEditText searchBox;
    /**
     * The rows currently shown; adapter positions index this list, not blacklist.
     */
    private ArrayList<ContactItem> visibleItems = new ArrayList<>();
    /**
     * The last typed filter, reapplied after each removal so the shown rows stay filtered; null
     * means no filter.
     */
    private String currentFilter;

    /**
     * Replaced by a new list on each successful load; the removal callback compares list
     * references to detect that.
     */
    private ArrayList<ContactItem> blacklist;
    private BlacklistAdapter adapter;

    public BlacklistPage(PageActivity context) {
        super(context);

        setTitle((CharSequence) getString(R.string.lilithchat_sdk_contact_blacklist));

        blacklist = new ArrayList<>();
        adapter = new BlacklistAdapter();
        getListView().setAdapter(adapter);

        // With the list still empty, this only sets up an empty visible list before the request
        // goes out.
        applyFilter(null);
        loadBlacklist();
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    protected void onTopBarStubReady(ViewStub stub) {
        if (stub != null) {
            stub.setLayoutResource(R.layout.lilithchat_sdk_contact_search_box);
            stub.inflate();

            searchBox = (DrawableEditText) findViewById(R.id.lilithchat_sdk_et_search);
            // Enables drawable clicks for direction 2, the same value onDrawableClick checks
            // before clearing the text.
            searchBox.setDirectionEnable(2);
            searchBox.setDrawableClickListener(this);
            searchBox.addTextChangedListener(this);
            searchBox.setHint(R.string.lilithchat_sdk_add_to_search_with_colon);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        new OptionMenuPage(getContext())
                .addItem(getString(R.string.lilithchat_sdk_delete), true)
                .setOnOptionMenuItemClickListener(new OptionMenuPage.OnOptionMenuItemClickListener() {
                    @Override
                    public void onOptionMenuItemClicked(int menuIndex) {
                        // Maps the tapped visible row to its index in the full list; visibleItems
                        // holds the same objects as blacklist. For example, with blacklist [Bob,
                        // Ann, Dan] and filter "an", the visible rows are [Dan]; tapping row 0
                        // gives index 2. If the entry is gone, indexOf returns -1 and
                        // showLoadingNow does nothing.
                        showLoadingNow(blacklist.indexOf(visibleItems.get(position)));
                    }
                })
                .showMenu((Object) null);

        return true;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only exact matches trigger these actions, and neither special string is applied as a
        // filter.
        if ("*#*#lilithchatconfig#*#*".equals(s.toString())) {
            ToastHelper.showToast(String.format("IM version: %d,\nIM view version: %d,\nIs show translate: %s",
                    Integer.valueOf(4006004),
                    Integer.valueOf(SdkSettings.getVersionCode()),
                    SdkSettings.getInstance().enabled ? "true" : "false"));
        } else if ("*#*#lilithchatnetwork#*#*".equals(s.toString())) {

            (new CheckNetworkPage(getContext())).show();

        } else {
            // An empty string matches every item with a non-null nickname, because contains("") is
            // true.
            currentFilter = s.toString();
            applyFilter(s.toString());
        }
    }

    @Override
    public boolean onDrawableClick(View view, int position, Drawable drawable) {
        // Only position 2 is handled; clearing the text refilters through afterTextChanged, and
        // returning true consumes the click.
        if (position == 2) {
            searchBox.setText("");
            return true;
        }

        return false;
    }

    private void loadBlacklist() {
        showLoading();
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("uid", SessionManager.getInstance().getCurrentUser().uid);

            HttpTransport.postPacket("/whmp/blacklist.list", jsonRequest.toString(), new ResponseCallback() {
                public void onResult(JSONObject response, int resultCode, String msg) {
                    // A missing list is treated as a failure. An empty list shows the
                    // empty-blacklist message and leaves blacklist as it was.
                    if (resultCode == 0 && response != null && response.optJSONArray("list") != null) {
                        JSONArray list = response.optJSONArray("list");
                        if (list.length() == 0) {
                            showError(R.string.lilithchat_sdk_info_blacklist_empty, false, 0, 0);
                            return;
                        }

                        showContent();

                        ContactItem item;
                        ArrayList<ContactItem> contactItems = new ArrayList<>();

                        for (int i = 0; i < list.length(); ++i) {
                            JSONObject data = list.optJSONObject(i);
                            item = new ContactItem();
                            item.uid = data.optLong("uid");
                            item.nickname = data.optString("nickname");
                            item.avatarUrl = data.optString("avatar_url");
                            contactItems.add(item);
                        }

                        // The new list replaces the old reference and is shared with
                        // FriendListManager. The filter is then reset to show every entry.
                        blacklist = contactItems;
                        FriendListManager.getInstance().setItems(blacklist);
                        applyFilter((String)null);

                    } else {
                        showError();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the entry optimistically; the bounds check also covers the -1 that indexOf returns
     * for an entry that is no longer listed.
     */
    private void showLoadingNow(final int position) {
        // The position indexes the unfiltered blacklist.
        if (position < 0 || position >= blacklist.size()) {
            return;
        }

        final ContactItem removed = blacklist.get(position);
        // The list the entry was taken from is remembered, so a failure after a reload does not
        // insert the entry into the newer list.
        final ArrayList<ContactItem> sourceList = blacklist;
        blacklist.remove(position);
        applyFilter(currentFilter);

        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("uid", SessionManager.getInstance().getCurrentUser().uid);
            jsonRequest.put("black_uid", removed.uid);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpTransport.postPacket("/whmp/blacklist.remove", jsonRequest.toString(), new ResponseCallback() {
            public void onResult(JSONObject response, int resultCode, String msg) {
                if (resultCode != 0) {
                    if (sourceList == blacklist) {
                        // Math.min keeps the index valid if the list has shrunk; for example, an
                        // entry removed at index 4 from a list now holding 3 items is appended at
                        // index 3.
                        blacklist.add(Math.min(position, blacklist.size()), removed);
                    }
                    applyFilter(currentFilter);
                    ToastHelper.showToast(getString(R.string.lilithchat_sdk_network_error));
                } else {
                    // On success the manager receives the list without the removed entry.
                    FriendListManager.getInstance().setItems(blacklist);
                }
            }
        });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    private void applyFilter(String filter) {
        if (blacklist == null) {
            return;
        }

        if (filter != null) {
            ArrayList<ContactItem> filteredList = new ArrayList<>();
            for (ContactItem item: blacklist) {
                // Case-sensitive substring match: "an" matches "Dan" but not "ANN".
                if (item.nickname != null && item.nickname.contains(filter)) {
                    filteredList.add(item);
                }
            }
            visibleItems = filteredList;

        } else {
            // A copy, so later changes to blacklist do not reach the shown rows until applyFilter
            // runs again.
            visibleItems = new ArrayList<>(blacklist);
        }

        adapter.notifyDataSetChanged();
    }


    private class BlacklistAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are user uids rather than positions.
            return visibleItems.get(position).uid;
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

                // Blacklist rows never show the action button.
                holder.action.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A recycled row gets this item's avatar and nickname; the subtitle is never set.
            ContactItem itemData = (ContactItem) getItem(position);
            if (itemData != null) {
                if (itemData.avatarUrl != null) {
                    BitmapHelper.display(holder.avatar, itemData.avatarUrl);
                }

                if (itemData.nickname != null) {
                    holder.title.setText(itemData.nickname);
                }
            }

            return convertView;
        }
    }

    /**
     * Declared at page level; it is shared only by BlacklistAdapter.
     */
    private class ViewHolder {
        private ImageView avatar;
        private TextView title;
        private TextView subtitle;
        private Button action;
    }
}
