/*
 * Renames a channel from its chat info page and follows the new name to every place that shows or
 * stores it: the info label, the chat's toolbar title, the stored conversation and the server.
 */
package sh.lilith.lilithchat.pages.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.neevek.android.lib.paginize.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.pages.PagesTestEnv;

@RunWith(RobolectricTestRunner.class)
public class EditGroupNamePageTest {
    @Test
    public void renamingAChannelFromItsInfoReachesTheServerAndRetitlesTheChat() throws Exception {
        // the game opens channel 700 (nav type 8); its chat info shows the server's name
        ChatPage chat = ChatPageTest.openChat(PagesTestEnv.start(), 8, 700);
        PageActivity main = chat.getContext();
        // performIdentifierAction returns true only if the menu handled the chat info item.
        assertTrue(((Toolbar) chat.getView().findViewById(R.id.lilithchat_sdk_toolbar)).getMenu()
                .performIdentifierAction(R.id.lilithchat_sdk_menu_item_chat_info, 0));
        final ChatInfoPage info = (ChatInfoPage) main.getTopPage();
        final TextView label = (TextView) info.getView().findViewById(R.id.lilithchat_sdk_tv_edit_group_name);
        // The server's name arrives asynchronously, so the label is polled until it shows it.
        PagesTestEnv.waitFor("the channel's name", () -> "channel700".equals(label.getText().toString()));

        info.getView().findViewById(R.id.lilithchat_sdk_rl_edit_group_name).performClick();
        // The edit page is whatever is now on top, and its input starts with the current name.
        View edit = main.getTopPage().getView();
        EditText name = (EditText) edit.findViewById(R.id.lilithchat_sdk_et_edit_name);
        assertEquals("channel700", name.getText().toString());
        name.setText("New Name");
        assertTrue(((Toolbar) edit.findViewById(R.id.lilithchat_sdk_toolbar)).getMenu()
                .performIdentifierAction(R.id.lilithchat_sdk_menu_item_confirm, 0));

        // Confirming returns to the same info page instance, whose label then shows the new name.
        PagesTestEnv.waitFor("the chat info again", () -> main.getTopPage() == info
                && "New Name".equals(label.getText().toString()));
        assertEquals("New Name", ((Toolbar) chat.getView().findViewById(R.id.lilithchat_sdk_toolbar)).getTitle());
        // Nav type 8 opens the channel, but its stored conversation is read with type 5 and id
        // 700.
        assertEquals("New Name", ConversationMessageDao.getConversationMessage(5, 700).senderName);
        // The server's channel info for id 700 must carry the new name, matched as compact JSON
        // text.
        assertTrue(PagesTestEnv.post("/whmp/channel.info", "{\"channelId\": 700}").contains("\"name\":\"New Name\""));
    }
}
