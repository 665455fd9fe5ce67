/*
 * Lets the user rename a group conversation. The field is filled with the current name each time
 * the page is shown, and the confirm menu item posts the new name to the channel update endpoint.
 * On result code 0, the callback requests fresh channel info and stores the name locally as the
 * conversation's sender name. It then broadcasts a group-name-changed event and closes the page.
 * Any other code leaves the page open and unchanged.
 */
package sh.lilith.lilithchat.pages.chat;

import android.view.MenuItem;
import android.widget.EditText;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.cache.HttpTransport;
import sh.lilith.lilithchat.common.cache.ResponseCallback;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.page.ToolbarStatePage;
import sh.lilith.lilithchat.im.storage.ConversationKey;

@InsertPageLayoutByName(parent = "lilithchat_sdk_layout_content_container", value = "lilithchat_sdk_page_edit_name")
public class EditGroupNamePage extends ToolbarStatePage {

    @InjectViewByName("lilithchat_sdk_et_edit_name")
    private EditText nameEdit;
    /**
     * The name placed in the field on every onShow, so unsaved edits are replaced if the page is
     * shown again.
     */
    private String originalName;
    /**
     * Identifies the group: targetId is sent as the channel id, and msgType with targetId selects
     * the locally stored conversation.
     */
    private ConversationKey target;

    public EditGroupNamePage(PageActivity pageActivity, String originalName, ConversationKey target) {
        super(pageActivity);
        this.originalName = originalName;
        this.target = target;
    }

    @Override
    public void onShow() {
        super.onShow();
        inflateMenu(R.menu.lilithchat_sdk_menu_confirm);
        setTitle(R.string.lilithchat_sdk_group_chat_name);
        this.nameEdit.setText(this.originalName);
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem menuItem) {
        // This is the field's live Editable, so the callback reads whatever the field holds when
        // the response arrives, not a copy taken at click time.
        final CharSequence text = this.nameEdit.getText();
        // An empty field consumes the menu click without sending anything. A name made only of
        // spaces is not empty and is sent.
        if (text.length() == 0) {
            return true;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("channelId", this.target.targetId);
            request.put("uid", SessionManager.getInstance().getCurrentUser().uid);
            request.put("name", text);
            HttpTransport.postPacket("/whmp/channel.infoUpdate", request.toString(), new ResponseCallback() {
                @Override
                public void onResult(JSONObject response, int code, String message) {
                    // Only code 0 is treated as success; the response body and message are not
                    // read.
                    if (code == 0) {
                        // Asks for the channel info again so other cached copies of the group name
                        // can pick up the change.
                        ApiRequests.sendRequest(ApiRequests.CHANNEL_INFO, Long.valueOf(EditGroupNamePage.this.target.targetId));
                        ConversationMessageDao.setSenderName(EditGroupNamePage.this.target.msgType, EditGroupNamePage.this.target.targetId, text.toString());
                        MessageDispatcher.getInstance().post(MessageEvent.MessageType.GROUP_NAME_CHANGED, text.toString());
                        EditGroupNamePage.this.hide(true);
                    }
                }
            });
        } catch (JSONException e) {
            // If building the request JSON fails, no request is sent, and the stack trace is the
            // only output.
            e.printStackTrace();
        }
        // Every path returns true, so the menu click is always reported as handled.
        return true;
    }
}
