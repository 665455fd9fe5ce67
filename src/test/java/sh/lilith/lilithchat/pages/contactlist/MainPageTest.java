/*
 * Exercises the chat's main page as the game opens it. The conversations tab shows unread badges,
 * avatars and previews, and opening a row's chat clears its unread count. Navigation types open
 * the me tab or the friend requests, and the contacts tab opens a friend's chat. The unread counts
 * the chat reports to the game are read back from a record file. Its path is set in the
 * lilithchat.record system property, and each of its lines starts with a code and a space.
 */
package sh.lilith.lilithchat.pages.contactlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.neevek.android.lib.paginize.PageActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.MainActivity;
import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.pages.PagesTestEnv;
import sh.lilith.lilithchat.pages.chat.ChatPage;
import sh.lilith.lilithchat.pages.contact.NewFriendsPage;
import sh.lilith.lilithchat.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the chat's one-second action sweep waits as on a device, so the notice lasts its 2.75 s
@Config(shadows = AppStart.ThreadSleep.class)
public class MainPageTest {
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Matches visible rows by contact name. It returns null while no laid-out row has that name,
     * which lets waitFor keep polling.
     */
    private static View rowNamed(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(R.id.lilithchat_sdk_tv_contact_name);
            if (view != null && name.contentEquals(view.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The unread count the chat told the game last (code 2), -1 when none. */
    private static int gamesUnreadCount(File record) throws Exception {
        // Scans the whole record and keeps the last matching line, so the result is the latest
        // count reported. Code 2 lines without an unread_count key are skipped.
        int count = -1;
        for (String line : Files.readAllLines(record.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("2 ") && line.contains("\"unread_count\"")) {
                // The JSON starts after the two-character prefix: "2 {"unread_count":2}" gives 2.
                count = new JSONObject(line.substring(2)).getInt("unread_count");
            }
        }
        return count;
    }

    @Test
    public void theGameOpensTheConversationListAndARowsChatTellsHowManyCameUnreadThenClearsThem() throws Exception {
        File record = File.createTempFile("lilithchat", ".txt");
        // A fresh temp file is used each run, and the property is set before start so the record
        // receives every call from the first one.
        System.setProperty("lilithchat.record", record.getPath());
        PageActivity game = PagesTestEnv.start();
        // two messages the IM pushed while the chat was closed
        ChatMessageBroker.getInstance().handleMessageArray(new JSONArray()
                .put(new JSONObject().put("msg_id", 501).put("msg_type", 2).put("target_id", PagesTestEnv.UID).put("uid", 7)
                        .put("nickname", "Bob").put("content", "hi").put("content_type", 1).put("timestamp", 1000))
                .put(new JSONObject().put("msg_id", 502).put("msg_type", 2).put("target_id", PagesTestEnv.UID).put("uid", 7)
                        .put("nickname", "Bob").put("content", "hi there").put("content_type", 1).put("timestamp", 2000)));
        // The count reaches 2 before any chat page opens, so pushed messages are counted and
        // reported with no UI shown.
        PagesTestEnv.waitFor("the conversation", () -> gamesUnreadCount(record) == 2);

        // the game's open call: the chat's main page on its conversations
        final MainActivity main = PagesTestEnv.openMain(game, null);
        MainPage page = (MainPage) main.getTopPage();
        // With no navigation bundle the main page starts on index 0, the conversations tab.
        assertEquals(0, page.getCurrentPageIndex());
        final ListView list = (ListView) main.findViewById(R.id.lilithchat_sdk_lv_general_list);
        // the name as the server has it now (names are refreshed on opening)
        PagesTestEnv.waitFor("the row", () -> list.getChildCount() == 1
                && "user7".equals(text(list.getChildAt(0), R.id.lilithchat_sdk_tv_title)));
        View row = list.getChildAt(0);
        // The preview is the later message (timestamp 2000 beats 1000), and the badge counts both
        // unread messages.
        assertEquals("hi there", text(row, R.id.lilithchat_sdk_tv_subtitle));
        assertEquals("2", text(row, R.id.lilithchat_sdk_tv_badge));
        // his avatar in place of the default one, from the URL the server gave
        final Bitmap none = BitmapFactory.decodeResource(main.getResources(), R.drawable.lilithchat_sdk_user_default_avatar);
        PagesTestEnv.waitFor("the avatar", () -> {
            Drawable avatar = ((ImageView) list.getChildAt(0).findViewById(R.id.lilithchat_sdk_iv_avatar)).getDrawable();
            return avatar instanceof BitmapDrawable && !((BitmapDrawable) avatar).getBitmap().sameAs(none);
        });
        PagesTestEnv.shot(main, "main_conversations");

        // The ChatPage is on top as soon as the row is clicked, while its messages load
        // afterwards, hence the wait below.
        list.performItemClick(row, 0, 0);
        assertTrue(main.getTopPage() instanceof ChatPage);
        final ChatPage chat = (ChatPage) main.getTopPage();
        final ListView messages = (ListView) chat.getView().findViewById(R.id.lilithchat_sdk_lv_chat_messages);
        PagesTestEnv.waitFor("the messages", () -> messages.getAdapter().getCount() > 0);
        // the notice of how many came unread, whose action jumps to the first of them
        final String notice = main.getString(R.string.lilithchat_sdk_unread_count, 2);
        // findViewsWithText appends to the list, so a match on any poll leaves it non-empty.
        final ArrayList<View> shown = new ArrayList<>();
        PagesTestEnv.waitFor("the notice", () -> {
            main.getWindow().getDecorView().findViewsWithText(shown, notice, View.FIND_VIEWS_WITH_TEXT);
            return !shown.isEmpty();
        });
        PagesTestEnv.shot(main, "chat_from_list");
        // read once the player is back: the row's badge goes and the game's count drops
        main.onBackPressed();
        // The row is re-read on each poll, since it may be rebound once the count changes.
        PagesTestEnv.waitFor("the row's badge gone", () -> list.getChildAt(0).findViewById(R.id.lilithchat_sdk_tv_badge).getVisibility() == View.GONE);
        PagesTestEnv.waitFor("the game's count", () -> gamesUnreadCount(record) == 0);
        // The stored conversation, looked up by msg_type 2 and sender 7, is cleared as well as the
        // count reported to the game.
        assertEquals(0, ConversationMessageDao.getConversationMessage(2, 7).unreadCount);
    }

    /** A stranger's picture comes while the list shows: his conversation is named after him, its preview a word. */
    @Test
    public void aPictureFromAStrangerShowsHisNameAndAWordForIt() throws Exception {
        PageActivity game = PagesTestEnv.start();
        final MainActivity main = PagesTestEnv.openMain(game, null);
        // the list loaded (empty, so no names to refresh)
        PagesTestEnv.waitFor("the empty list", () -> main.findViewById(R.id.lilithchat_sdk_tv_error_text) != null);
        // content_type 3 carries a picture URL as its content. The row previews it with the photo
        // word rather than the URL.
        ChatMessageBroker.getInstance().handleMessageArray(new JSONArray().put(new JSONObject().put("msg_id", 601)
                .put("msg_type", 2).put("target_id", PagesTestEnv.UID).put("uid", 9).put("nickname", "Eve")
                .put("content", PagesTestEnv.getBaseUrl() + "/avatar/9.png").put("content_type", 3).put("timestamp", 1000)));
        final ListView list = (ListView) main.findViewById(R.id.lilithchat_sdk_lv_general_list);
        PagesTestEnv.waitFor("the row", () -> list.getChildCount() == 1);
        // Here the title is the nickname carried in the message, unlike the first test, where the
        // server's name replaced it.
        assertEquals("Eve", text(list.getChildAt(0), R.id.lilithchat_sdk_tv_title));
        assertEquals(main.getString(R.string.lilithchat_sdk_photo), text(list.getChildAt(0), R.id.lilithchat_sdk_tv_subtitle));
    }

    @Test
    public void theGamesOpenCallOfType9ShowsTheMeTab() throws Exception {
        Bundle nav = new Bundle();
        nav.putInt("nav_to_lilith_chat_ui_type", 9);
        nav.putString("nav_to_lilith_chat_ui_param", "{\"is_upload_avatar\": false}");
        final MainActivity main = PagesTestEnv.openMain(PagesTestEnv.start(), nav);
        // Navigation type 9 lands on tab index 2.
        PagesTestEnv.waitFor("the me tab", () -> ((MainPage) main.getTopPage()).getCurrentPageIndex() == 2);
        PagesTestEnv.shot(main, "main_me");
    }

    @Test
    public void aNewFriendsNavigationOpensTheContactsTabAndTheRequests() throws Exception {
        PageActivity game = PagesTestEnv.start();
        Bundle nav = new Bundle();
        nav.putInt("nav_to_lilith_chat_ui_type", 7);

        MainActivity main = PagesTestEnv.openMain(game, nav);
        PagesTestEnv.waitFor("the requests", () -> main.getTopPage() instanceof NewFriendsPage);
        // Two pages are open: the main page below and the requests on top, so back has a page to
        // return to.
        assertEquals(2, main.getPageCount());

        // back leaves the requests for the main page on its contacts tab
        main.onBackPressed();
        // The main page underneath is already on tab 1, the contacts tab, when the requests page
        // is popped.
        assertEquals(1, ((MainPage) main.getTopPage()).getCurrentPageIndex());
    }

    @Test
    public void theContactsTabListsTheFriendsAndOneOpensHisChat() throws Exception {
        PageActivity game = PagesTestEnv.start();
        // player 8 accepts the user's request
        String sent = PagesTestEnv.post("/whmp/friend.sendRequest", "{\"uid\": " + PagesTestEnv.UID + ", \"target_uid\": 8}");
        // The request id comes from the send response and is accepted on behalf of player 8.
        PagesTestEnv.post("/whmp/friend.acceptRequest", "{\"uid\": 8, \"request_id\": " + new JSONObject(sent).getLong("request_id") + "}");
        // the friend list changed: the cached copy goes, as the app drops it when it accepts a request
        ApiRequests.sendRequest(ApiRequests.FRIEND_LIST, PagesTestEnv.UID);

        final MainActivity main = PagesTestEnv.openMain(game, null);
        MainPage page = (MainPage) main.getTopPage();
        page.setCurrentPage(1, false);
        final ListView list = (ListView) main.findViewById(R.id.lilithchat_sdk_lv_contact_list);
        final View[] friend = new View[1];
        // The one-element array lets the lambda hand out the row it found, since a lambda can only
        // capture effectively final locals.
        PagesTestEnv.waitFor("the friend", () -> (friend[0] = rowNamed(list, "user8")) != null);
        PagesTestEnv.shot(main, "main_contacts");

        // getPositionForView gives the found row's real adapter position, which need not be 0.
        list.performItemClick(friend[0], list.getPositionForView(friend[0]), 0);
        assertTrue(main.getTopPage() instanceof ChatPage);
        // The chat's conversation key targets player 8, so the click mapped to the right friend.
        assertEquals(8, ((ChatPage) main.getTopPage()).getConversationKey().targetId);
    }
}
