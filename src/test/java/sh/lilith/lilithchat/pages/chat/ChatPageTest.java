/*
 * Drives the chat page end to end under Robolectric. Each test opens a chat through MainActivity
 * with a navigation bundle, as a host game would, then acts on the real views and checks the
 * page's items list, the list view's rows and the message statuses. Background work is awaited by
 * polling with PagesTestEnv.waitFor, while posted UI work is run by idling the main looper. For
 * that reason every assertion that follows a click either idles or waits first. openChat is reused
 * by the other chat tests in this package.
 */
package sh.lilith.lilithchat.pages.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.MainActivity;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.ChatMessageBrokerTest;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.pages.PagesTestEnv;
import sh.lilith.lilithchat.pages.command.AtGroupMemberPage;
import sh.lilith.lilithchat.pages.chat.menu.EmotionPage;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatPageTest {
    /** Opens a chat as the game does: MainActivity with nav type 1 (group), 2 (player), ... */
    static ChatPage openChat(PageActivity game, int navType, long targetId) throws Exception {
        // The param is a JSON string built by concatenation, so targetId 900 gives {"target_id":
        // 900}. The nav type picks the kind of chat: these tests use 1, 2 and 8.
        Bundle nav = new Bundle();
        nav.putInt("nav_to_lilith_chat_ui_type", navType);
        nav.putString("nav_to_lilith_chat_ui_param", "{\"target_id\": " + targetId + "}");
        final MainActivity main = PagesTestEnv.openMain(game, nav);
        // openMain may return before the chat is pushed, so the top page is polled until it is a
        // ChatPage. The cast below relies on that wait.
        PagesTestEnv.waitFor("the chat", () -> main.getTopPage() instanceof ChatPage);
        return (ChatPage) main.getTopPage();
    }

    @Test
    public void sendingTextShowsItAndAnAtInAGroupOpensTheMemberPicker() throws Exception {
        // Nav type 1 opens group 900, which has no messages, so items counts only what this test
        // sends.
        ChatPage page = openChat(PagesTestEnv.start(), 1, 900);
        PageActivity activity = page.getContext();
        EditText input = (EditText) page.getView().findViewById(R.id.lilithchat_sdk_et_chat_input);
        View send = page.getView().findViewById(R.id.lilithchat_sdk_btn_send);

        // With an empty input the send button is hidden. It appears once there is text.
        assertEquals(View.GONE, send.getVisibility());
        // blanks only: nothing is sent
        input.setText("   ");
        send.performClick();
        // Zero items also means no time row was added for the blank send.
        assertEquals(0, page.items.size());
        input.setText("hello");
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        // The send posts work to the main looper, and idling runs that work before items is read.
        shadowOf(Looper.getMainLooper()).idle();
        // the message's row after its time row
        assertEquals(2, page.items.size());
        // Index 0 is the time row, so the sent message is at index 1. Content type 1 is plain
        // text.
        ChatMessage sent = page.items.get(1).getMessage();
        assertEquals("hello", sent.content);
        assertEquals(1, sent.getContentType());
        assertEquals(900, ChatMessage.getTargetId(sent));
        // The input is emptied after a send goes through.
        assertEquals("", input.getText().toString());
        // the IM stand-in takes it: sent, neither sending nor failed on its row
        PagesTestEnv.waitFor("the sent message", () -> sent.getStatus() == 512 && page.listView.getChildCount() == 2
                && page.listView.getChildAt(1).findViewById(R.id.lilithchat_sdk_pb_sending).getVisibility() == View.GONE);
        // resendButton reads list child 1, which matches item 1 only while the list shows from its
        // first row.
        assertEquals(View.GONE, resendButton(page).getVisibility());
        PagesTestEnv.shot(activity, "chat_sent_text");

        // the emotion button toggles the emotion page below the input bar
        page.getView().findViewById(R.id.lilithchat_sdk_iv_emotion).performClick();
        // The first click opens EmotionPage as the inner page. The second click closes it, leaving
        // no inner page.
        assertTrue(page.getCurrentInnerPage() instanceof EmotionPage);
        page.getView().findViewById(R.id.lilithchat_sdk_iv_emotion).performClick();
        assertEquals(null, page.getCurrentInnerPage());

        // Typing @ in a group chat pushes the member picker on top of the activity. The picker is
        // hidden without animation before the all-members choice is applied directly through
        // onSelectAtAll.
        input.getText().append("@");
        assertTrue(activity.getTopPage() instanceof AtGroupMemberPage);
        ((AtGroupMemberPage) activity.getTopPage()).hide(false);
        page.onSelectAtAll();
        // onSelectAtAll puts the localized mention-all text at the start of the input.
        assertTrue(input.getText().toString().startsWith(getAll(activity)));
    }

    /**
     * Reads the mention-all text from resources so the assertion follows the active locale.
     */
    private static String getAll(PageActivity activity) {
        return activity.getString(R.string.lilithchat_sdk_mention_all_members);
    }

    @Test
    public void aFailedMessageIsSentAgainFromItsResendButton() throws Exception {
        // Nav type 2 opens the chat with player 7.
        ChatPage page = openChat(PagesTestEnv.start(), 2, 7);
        // the chat core's IM connection is closed (as when the game stops): the send fails and the row offers to
        // send it again
        LilithChatInternal.stop();
        // The test waits until the IM client reports the test user offline, so the send below
        // meets a closed connection.
        PagesTestEnv.waitFor("the user offline", () -> !PagesTestEnv.im().isOnline(PagesTestEnv.UID));
        ((EditText) page.getView().findViewById(R.id.lilithchat_sdk_et_chat_input)).setText("hello");
        page.getView().findViewById(R.id.lilithchat_sdk_btn_send).performClick();
        // No idling is needed here: items holds the time row and the new message right after the
        // click.
        ChatMessage sent = page.items.get(1).getMessage();
        // The message must reach status 768 and its row must show the resend button.
        PagesTestEnv.waitFor("the failure", () -> sent.getStatus() == 768 && page.listView.getChildCount() == 2
                && resendButton(page).getVisibility() == View.VISIBLE);

        // connected again, the resend goes through
        LilithChatInternal.resume();
        PagesTestEnv.waitFor("the IM login", () -> PagesTestEnv.im().isOnline(PagesTestEnv.UID));
        // The status turns 256 as soon as the button is clicked, before the IM client answers.
        // Status 512 arrives later.
        resendButton(page).performClick();
        assertEquals(256, sent.getStatus());
        PagesTestEnv.waitFor("the message sent", () -> sent.getStatus() == 512);
        // the same message, stored once
        assertEquals(2, page.items.size());
        assertEquals(1, ChatMessageBrokerTest.storedCount(ConversationKey.of(2, 7)));
    }

    @Test
    public void scrollingBackTenRowsFadesTheTitleOut() throws Exception {
        PageActivity game = PagesTestEnv.start();
        JSONArray messages = new JSONArray();
        // Thirty pushed texts with ids 1 to 30, each timestamp one second after the one before.
        for (int i = 1; i <= 30; i++) {
            messages.put(ChatRowsTest.pushed(i, 1, "message " + i, null));
        }
        ChatMessageBroker.getInstance().handleMessageArray(messages);
        // The test waits until all thirty are stored, with the conversation's last id at 30,
        // before the chat loads them.
        PagesTestEnv.waitFor("the conversation", () -> {
            ConversationMessage c = ConversationMessageDao.getConversationMessage(2, 7);
            return c != null && c.lastMsgId == 30;
        });
        // 31 items are expected: one time row and thirty messages, with the list scrolled to its
        // end at position 30.
        ChatPage page = openChat(game, 2, 7);
        // the newest rows show, under the title
        PagesTestEnv.waitFor("the rows", () -> page.items.size() == 31
                && page.listView.getLastVisiblePosition() == 30);
        Toolbar toolbar = (Toolbar) page.getView().findViewById(R.id.lilithchat_sdk_toolbar);
        View title = null;
        // Walking the toolbar's children from last to first leaves title at the TextView with the
        // lowest index. That TextView must show the toolbar's title.
        for (int i = toolbar.getChildCount() - 1; i >= 0; i--) {
            title = toolbar.getChildAt(i) instanceof TextView ? toolbar.getChildAt(i) : title;
        }
        assertEquals(toolbar.getTitle(), ((TextView) title).getText());
        assertEquals(View.VISIBLE, title.getVisibility());
        // Scroll targets are counted back from the first visible row at the bottom of the chat.
        int first = page.listView.getFirstVisiblePosition();
        // Nine rows back keeps the title visible. Giving the looper 1100 ms lets any pending fade
        // run before the check.
        page.listView.setSelection(first - 9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, title.getVisibility());

        // Ten rows back from the same start hides the title, so the threshold lies between nine
        // and ten rows.
        page.listView.setSelection(first - 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.INVISIBLE, title.getVisibility());
    }

    /**
     * Child 1 of the list is the first message row under the time row. The lookup assumes the list
     * shows its first rows.
     */
    private static View resendButton(ChatPage page) {
        return page.listView.getChildAt(1).findViewById(R.id.lilithchat_sdk_ib_trigger_resend_options);
    }
}
