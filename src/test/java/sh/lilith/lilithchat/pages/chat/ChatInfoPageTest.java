/*
 * Tests the chat info page in two ways. gridEnd builds a ChatInfoPage without showing it, writes
 * its private member and flag fields by reflection, creates the private MemberAdapter and binds
 * only the last three cells, so the grid's layout can be checked for a given member count. The
 * second test opens the page from a chat's toolbar menu. It then checks through the stub server's
 * endpoints that muting and a friend request arrive.
 */
package sh.lilith.lilithchat.pages.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.pages.PagesTestEnv;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatInfoPageTest {
    private static void set(Object page, String field, Object value) throws Exception {
        // Fields are looked up by name on ChatInfoPage; renaming one makes this throw
        // NoSuchFieldException.
        Field f = ChatInfoPage.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(page, value);
    }

    /**
     * The cell count and what the last three cells of the channel grid show for count members: a
     * member's uid, or the action tag (1001 add, 1002 remove).
     */
    private static List<Object> gridEnd(PageActivity activity, int count) throws Exception {
        // The page is only constructed, with 5 and 800, and never shown; the fields set below
        // replace what loading would fill in.
        ChatInfoPage page = ChatInfoPage.newInstance(activity, 5, 800);
        JSONArray members = new JSONArray();
        for (int i = 0; i < count; i++) {
            // Members get uids 1000 to 1000+count-1, all with role 0; for count 38 the last is
            // 1037.
            members.put(new JSONObject().put("uid", 1000 + i).put("role", 0));
        }
        set(page, "members", members);
        set(page, "msgType", 5);
        set(page, "showAddEntry", true);
        set(page, "isSelfInGroup", true);
        // The private inner adapter is found by its binary name with $ and built with its
        // enclosing page as the constructor argument.
        Constructor<?> ctor = Class.forName(ChatInfoPage.class.getName() + "$MemberAdapter").getDeclaredConstructor(ChatInfoPage.class);
        ctor.setAccessible(true);
        RecyclerView.Adapter adapter = (RecyclerView.Adapter) ctor.newInstance(page);

        List<Object> shown = new ArrayList<>();
        // The first entry of the result is the total cell count.
        shown.add(adapter.getItemCount());
        // Binds positions count-3 to count-1; with fewer than three cells the start would be
        // negative.
        for (int position = adapter.getItemCount() - 3; position < adapter.getItemCount(); position++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
            adapter.onBindViewHolder(holder, position);
            Object tag = holder.itemView.getTag();
            // A member cell's tag is its JSONObject and is reduced to the uid as a Long; an action
            // cell's tag is kept as is.
            shown.add(tag instanceof JSONObject ? (Object) ((JSONObject) tag).getLong("uid") : tag);
        }
        return shown;
    }

    @Test
    public void theChannelGridShowsEveryMemberThatFitsBesideTheActionCells() throws Exception {
        PageActivity activity = PagesTestEnv.start();

        // 38 members fill 38 cells, and add (1001) and remove (1002) make 40, with member 1037
        // just before them.
        assertEquals(Arrays.asList((Object) 40, 1037L, 1001, 1002), gridEnd(activity, 38));
        // 39 members leave room for the add cell only, and no member is hidden
        assertEquals(Arrays.asList((Object) 40, 1037L, 1038L, 1001), gridEnd(activity, 39));
    }

    @Test
    public void theChatMenuOpensThePlayersInfoWhereMuteAndAddFriendReachTheServer() throws Exception {
        ChatPage chat = ChatPageTest.openChat(PagesTestEnv.start(), 2, 7);
        PageActivity main = chat.getContext();
        Toolbar toolbar = (Toolbar) chat.getView().findViewById(R.id.lilithchat_sdk_toolbar);
        // true means the menu item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.lilithchat_sdk_menu_item_chat_info, 0));
        // The info page is whatever page is on top after the menu action.
        final View info = main.getTopPage().getView();
        PagesTestEnv.waitFor("the player's name", () -> "user7".equals(
                ((TextView) info.findViewById(R.id.lilithchat_sdk_tv_name_bottom)).getText().toString()));
        PagesTestEnv.shot(main, "chat_info");

        // a tap: pressed while clicked
        View mute = info.findViewById(R.id.lilithchat_sdk_cb_mute_notifications);
        mute.setPressed(true);
        mute.performClick();
        // The stub server's friend setting for target 7 must show recv_msg_setting 1 once the chat
        // has sent the mute.
        PagesTestEnv.waitFor("the muting", () -> PagesTestEnv.post("/whmp/user.friendSetting",
                "{\"uid\": " + PagesTestEnv.UID + ", \"target_uid\": 7}").contains("\"recv_msg_setting\":1"));
        View add = info.findViewById(R.id.lilithchat_sdk_btn_add_friend);
        // The add button is shown for player 7.
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        // player 7 gets the request and accepts it
        PagesTestEnv.waitFor("the request", () -> PagesTestEnv.post("/whmp/friend.acceptRequest",
                "{\"uid\": 7, \"request_id\": 1}").contains("\"uid\":" + PagesTestEnv.UID));
    }
}
