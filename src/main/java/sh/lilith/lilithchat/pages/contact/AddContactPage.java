/*
 * Shows the add-contacts screen: a header with the current user's uid, a search trigger in the top
 * bar, and a list of recommended search categories loaded from the server. The constructor sets
 * the title, adds the header, attaches the adapter and then sends the request. The response
 * callback stores the returned array in recommendList, which RecommendAdapter reads for its row
 * count and row contents. Tapping a row opens FriendSearchPage with that row's title and type.
 * Tapping the search trigger opens AddContactSearchPage with no preset uid and request source 2.
 */
package sh.lilith.lilithchat.pages.contact;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.common.cache.HttpTransport;
import sh.lilith.lilithchat.common.cache.ResponseCallback;
import sh.lilith.lilithchat.common.page.ListPage;
import sh.lilith.lilithchat.lib.util.GlideImageHelper;

public class AddContactPage extends ListPage implements View.OnClickListener {
    /**
     * Lazily injected from the header layout that initHeader inflates with lazyInitializeLayout,
     * so initHeader sets its text only after that call.
     */
    @InjectViewByName(value = "lilithchat_sdk_tv_my_uid", lazy = true)
    private TextView uidView;

    /**
     * Null until the first successful response; the adapter reports zero rows while it is null.
     */
    private JSONArray recommendList;
    private RecommendAdapter adapter;


    public AddContactPage(PageActivity context) {
        super(context);

        setTitle(R.string.lilithchat_sdk_add_contacts);

        // initHeader runs before initAdapter because on older Android versions a ListView accepts
        // header views only before setAdapter.
        initHeader();
        initAdapter();
        loadRecommendations();
    }

    @Override
    protected void onTopBarStubReady(ViewStub stub) {
        // The top bar is inflated and the search trigger wired only when a stub is supplied.
        if (stub != null) {
            stub.setLayoutResource(R.layout.lilithchat_sdk_add_contact_nav_page_top_bar);
            stub.inflate();

            findViewById(R.id.lilithchat_sdk_tv_search_trigger).setOnClickListener(this);
        }
    }

    private void initHeader() {
        getListView().setSelectionAfterHeaderView();
        View headerView = lazyInitializeLayout(R.layout.lilithchat_sdk_add_contact_nav_page_header, getListView(), false);
        getListView().addHeaderView(headerView);

        // Formats the uid label from the session's current user, so a user must be logged in
        // before this page is built.
        uidView.setText(getString(R.string.lilithchat_sdk_my_uid, SessionManager.getInstance().getCurrentUser().uid));
    }

    private void initAdapter() {
        adapter = new RecommendAdapter();
        getListView().setAdapter(adapter);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
        // The header added with addHeaderView(View) carries null data, so a tap on it yields null
        // here and is ignored.
        JSONObject item = (JSONObject) parent.getItemAtPosition(position);
        if (item != null) {
            FriendSearchPage.newInstance(getContext(), item.optString("title"), item.optInt("type"))
                    .show(true);
        }
    }

    @Override
    public void onClick(View v) {
        // A uid of 0 makes presetQuery leave the input empty, so only request source 2 is
        // recorded.
        new AddContactSearchPage(getContext())
                .presetQuery(0L, 2)
                .show(true);
    }

    private void loadRecommendations() {
        // Built by concatenation; the uid is numeric, so the JSON stays well formed.
        String params = "{\"uid\": " + SessionManager.getInstance().getCurrentUser().uid + "}";

        HttpTransport.postPacket("/whmp/user.availableSearch", params, new ResponseCallback() {
                public void onResult(JSONObject response, int resultCode, String msg) {
                    // On a nonzero result code or a null response nothing changes, so the list
                    // keeps its previous rows (none on first load).
                    if (resultCode == 0 && response != null) {
                        recommendList = response.optJSONArray("list");
                        adapter.notifyDataSetChanged();
                        restoreListState();
                    }
                }
        });
    }

    private class RecommendAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The null check keeps the list empty until the request has succeeded.
            return recommendList != null ? recommendList.length() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Positions here are adapter positions, which exclude the header row.
            return recommendList.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A new row is inflated, its content stub is expanded once, and the child views are
            // cached in a holder; recycled rows reuse that holder from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.lilithchat_sdk_common_list_item, parent, false);

                ((ViewStub) convertView.findViewById(R.id.lilithchat_sdk_vs_content)).inflate();

                holder.avatar = (ImageView) convertView.findViewById(R.id.lilithchat_sdk_iv_avatar);
                holder.title = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_title);
                holder.subtitle = (TextView) convertView.findViewById(R.id.lilithchat_sdk_tv_subtitle);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject itemData = (JSONObject) getItem(position);
            // The default avatar is passed along with the URL so a row always has an image.
            GlideImageHelper.loadImage(holder.avatar, itemData.optString("avatar_url"), R.drawable.lilithchat_sdk_user_default_avatar);
            holder.title.setText(itemData.optString("title"));
            holder.subtitle.setText(itemData.optString("subtitle"));

            return convertView;
        }

        class ViewHolder {
            private ImageView avatar;
            private TextView title;
            private TextView subtitle;
        }
    }
}
