package sh.lilith.lilithchat.pages.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import net.neevek.android.lib.paginize.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.pages.PagesTestEnv;
import sh.lilith.lilithchat.pages.command.AtGroupMemberPage;
import sh.lilith.lilithchat.pages.chat.menu.EmotionPage;
import sh.lilith.lilithchat.pojo.ChatMessage;

@RunWith(RobolectricTestRunner.class)
public class ChatPageTest {
    @Test
    public void sendingTextShowsItAndAnAtInAGroupOpensTheMemberPicker() throws Exception {
        PageActivity activity = PagesTestEnv.start();
        ChatPage page = ChatPage.create(activity, ConversationKey.of(1, 900), "Guild", null, null);
        page.show(false);
        EditText input = (EditText) page.getView().findViewById(R.id.lilithchat_sdk_et_chat_input);
        View send = page.getView().findViewById(R.id.lilithchat_sdk_btn_send);

        assertEquals(View.GONE, send.getVisibility());
        input.setText("hello");
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        ChatMessage sent = page.items.get(page.items.size() - 1).getMessage();
        assertEquals("hello", sent.content);
        assertEquals(1, sent.getContentType());
        assertEquals(900, ChatMessage.getTargetId(sent));
        assertEquals("", input.getText().toString());

        // the emotion button toggles the emotion page below the input bar
        page.getView().findViewById(R.id.lilithchat_sdk_iv_emotion).performClick();
        assertTrue(page.getCurrentInnerPage() instanceof EmotionPage);
        page.getView().findViewById(R.id.lilithchat_sdk_iv_emotion).performClick();
        assertEquals(null, page.getCurrentInnerPage());

        input.getText().append("@");
        assertTrue(activity.getTopPage() instanceof AtGroupMemberPage);
        ((AtGroupMemberPage) activity.getTopPage()).hide(false);
        page.onSelectAtAll();
        assertTrue(input.getText().toString().startsWith(getAll(activity)));
    }

    private static String getAll(PageActivity activity) {
        return activity.getString(R.string.lilithchat_sdk_mention_all_members);
    }
}
