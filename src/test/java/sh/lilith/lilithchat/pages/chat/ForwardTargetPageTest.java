/*
 * Drives forwarding end to end. A pushed message from player 7 creates a conversation. The game
 * then opens the chat with a navigation bundle that carries a text to share. The target list shows
 * that conversation, and picking it opens its chat, where the text arrives as the user's own
 * message. The wait for the stored conversation comes before the main activity opens, so the
 * target list has a row to show.
 */
package sh.lilith.lilithchat.pages.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.ListView;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.MainActivity;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.pages.PagesTestEnv;
import sh.lilith.lilithchat.pojo.ChatMessage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForwardTargetPageTest {
    @Test
    public void theGameSharesATextIntoAConversationThePlayerPicks() throws Exception {
        PageActivity game = PagesTestEnv.start();
        // The message comes from uid 7 and is addressed to the user's own uid. The lookup below
        // uses the same msg_type 2 and the sender's uid 7.
        ChatMessageBroker.getInstance().handleMessageArray(new JSONArray().put(new JSONObject().put("msg_id", 501)
                .put("msg_type", 2).put("target_id", PagesTestEnv.UID).put("uid", 7).put("nickname", "Bob")
                .put("content", "hi").put("content_type", 1).put("timestamp", 1700000000000L)));
        PagesTestEnv.waitFor("the conversation", () -> ConversationMessageDao.getConversationMessage(2, 7) != null);
        Bundle nav = new Bundle();
        nav.putInt("nav_to_lilith_chat_ui_type", 1001);
        // The param is a JSON string, and its "content" value is the text the chat must end up
        // showing.
        nav.putString("nav_to_lilith_chat_ui_param", "{\"contentType\": 1, \"content\": \"Join my guild\", \"extContent\": {}}");

        final MainActivity main = PagesTestEnv.openMain(game, nav);
        PagesTestEnv.waitFor("the targets", () -> main.getTopPage() instanceof ForwardTargetPage);
        final ListView targets = (ListView) main.getTopPage().getView().findViewById(R.id.lilithchat_sdk_lv_general_list);
        // Exactly one row is expected, since the conversation with player 7 is the only one
        // stored.
        PagesTestEnv.waitFor("the conversation row", () -> targets.getChildCount() == 1);
        PagesTestEnv.shot(main, "forward_targets");
        // The click replaces the target list with that conversation's ChatPage at once, because
        // the assertTrue below checks it without waiting.
        targets.performItemClick(targets.getChildAt(0), 0, 0);

        assertTrue(main.getTopPage() instanceof ChatPage);
        final ChatPage chat = (ChatPage) main.getTopPage();
        PagesTestEnv.waitFor("the shared text", () -> chat.items.size() > 0
                && "Join my guild".equals(chat.items.get(chat.items.size() - 1).getMessage().content));
        ChatMessage shared = chat.items.get(chat.items.size() - 1).getMessage();
        // The message targets player 7 and carries the user's uid, so the text went to the picked
        // conversation.
        assertEquals(7, ChatMessage.getTargetId(shared));
        assertEquals(PagesTestEnv.UID, shared.uid);
    }
}
