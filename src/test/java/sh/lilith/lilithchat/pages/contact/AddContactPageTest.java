/*
 * Drives the add-contact flows against the server. The page opens from the main toolbar's
 * search-users menu item. From there a player is found by uid and sent a request, or a category is
 * opened and one of its players added. Each test confirms the request reached the server by having
 * the target player accept it. The category test also finds the toolbar's back arrow and checks
 * that it finishes the activity.
 */
package sh.lilith.lilithchat.pages.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.MainActivity;
import sh.lilith.lilithchat.pages.PagesTestEnv;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddContactPageTest {
    /** The main screen's menu item "search users": the add-contacts page and its categories. */
    private static MainActivity openAddContacts() throws Exception {
        final MainActivity main = PagesTestEnv.openMain(PagesTestEnv.start(), null);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.lilithchat_sdk_toolbar);
        // performIdentifierAction returns true only when an item with that id was found and run.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.lilithchat_sdk_menu_item_search_users, 0));
        assertTrue(main.getTopPage() instanceof AddContactPage);
        // the header with the user's uid and the two categories
        PagesTestEnv.waitFor("the categories", () -> list(main).getAdapter().getCount() == 3);
        return main;
    }

    private static ListView list(MainActivity main) {
        // Looked up on the top page's view on every call, because the same list id belongs to
        // whichever page is on top as the stack changes.
        return (ListView) main.getTopPage().getView().findViewById(R.id.lilithchat_sdk_lv_general_list);
    }

    /** Whether the target player has the user's request: he accepts it (request ids count up on the server). */
    private static boolean requested(long target) throws Exception {
        // Ten tries cover the few requests one test creates. A request with an id past 10 would
        // make this report false.
        for (int id = 1; id <= 10; id++) {
            if (PagesTestEnv.post("/whmp/friend.acceptRequest", "{\"uid\": " + target + ", \"request_id\": " + id + "}")
                    .contains("\"uid\":" + PagesTestEnv.UID)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void searchingAPlayersUidSendsHimAFriendRequest() throws Exception {
        final MainActivity main = openAddContacts();
        PagesTestEnv.shot(main, "add_contacts");
        main.findViewById(R.id.lilithchat_sdk_tv_search_trigger).performClick();
        assertTrue(main.getTopPage() instanceof AddContactSearchPage);
        View page = main.getTopPage().getView();
        View searchHeader = page.findViewById(R.id.lilithchat_sdk_layout_add_contact_search_header);

        // an empty search is refused with a hint
        searchHeader.performClick();
        TextView hint = (TextView) ShadowToast.getLatestToast().getView();
        // An empty uid field runs no search and only shows the toast asking for a uid.
        assertEquals(main.getString(R.string.lilithchat_sdk_uid_non_empty_required), hint.getText().toString());

        ((EditText) page.findViewById(R.id.lilithchat_sdk_et_search)).setText("321");
        searchHeader.performClick();
        final ListView results = (ListView) page.findViewById(R.id.lilithchat_sdk_lv_search_result);
        // Searching uid 321 should give exactly one row, titled user321 as the assert below
        // checks.
        PagesTestEnv.waitFor("the player", () -> results.getChildCount() == 1);
        View row = results.getChildAt(0);
        assertEquals("user321", ((TextView) row.findViewById(R.id.lilithchat_sdk_tv_title)).getText().toString());
        PagesTestEnv.shot(main, "add_contact_search");
        Button add = (Button) row.findViewById(R.id.lilithchat_sdk_btn_action);
        add.performClick();
        // The label changes as soon as the button is clicked, while the server side is only
        // confirmed afterwards with waitFor.
        assertEquals(main.getString(R.string.lilithchat_sdk_requested), add.getText().toString());
        PagesTestEnv.waitFor("the request", () -> requested(321));
    }

    @Test
    public void aCategoryListsItsPlayersAndAddsOne() throws Exception {
        final MainActivity main = openAddContacts();
        ListView categories = list(main);
        // Position 1 is the first category, because position 0 is the header row with the user's
        // uid.
        categories.performItemClick(categories.getChildAt(1), 1, 0);
        assertTrue(main.getTopPage() instanceof FriendSearchPage);
        // the category's players: uid * 100 + type * 10 + 1..3
        PagesTestEnv.waitFor("the players", () -> list(main).getChildCount() == 3);
        View first = list(main).getChildAt(0);
        // The first row is the category's player whose number ends in 1 by the formula above.
        assertEquals("user10011", ((TextView) first.findViewById(R.id.lilithchat_sdk_tv_title)).getText().toString());
        PagesTestEnv.shot(main, "friend_search");
        first.findViewById(R.id.lilithchat_sdk_btn_action).performClick();
        PagesTestEnv.waitFor("the request", () -> requested(10011));

        // the toolbar's back arrow closes the chat
        Toolbar toolbar = (Toolbar) main.getTopPage().getView().findViewById(R.id.lilithchat_sdk_toolbar);
        // The navigation button has no id of its own. It is found among the toolbar's children as
        // the ImageButton whose drawable is the navigation icon itself.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        // isFinishing shows that the whole activity is closing, not just the top page.
        assertTrue(main.isFinishing());
    }
}
