/*
 * Checks the blacklist page. Three players blacklisted on the server are listed, and filtering by
 * name narrows the list to one. Deleting that entry from the long-press menu removes only that
 * player, both on the server and from the list. openBlacklist takes the started game activity and
 * returns the main activity with the blacklist page on top.
 */
package sh.lilith.lilithchat.pages.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import net.neevek.android.lib.paginize.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.MainActivity;
import sh.lilith.lilithchat.pages.PagesTestEnv;
import sh.lilith.lilithchat.pages.contactlist.MainPage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlacklistPageTest {
    private static boolean listed(long uid) throws Exception {
        // Asks the server whether uid is on the user's blacklist. The raw response text is
        // matched, so it relies on the compact "is_added":true form with no space after the colon.
        return PagesTestEnv.post("/whmp/blacklist.isAdded", "{\"uid\": " + PagesTestEnv.UID + ", \"black_uid\": " + uid + "}")
                .contains("\"is_added\":true");
    }

    /**
     * The blacklist entry of the contacts tab's header (the code hides that entry; its click opens the
     * page all the same).
     */
    public static MainActivity openBlacklist(PageActivity game) throws Exception {
        MainActivity main = PagesTestEnv.openMain(game, null);
        ((MainPage) main.getTopPage()).setCurrentPage(1, false);
        main.findViewById(R.id.lilithchat_sdk_contact_blacklist).performClick();
        assertTrue(main.getTopPage() instanceof BlacklistPage);
        return main;
    }

    @Test
    public void deletingALongPressedFilteredEntryRemovesThatPlayer() throws Exception {
        PageActivity game = PagesTestEnv.start();
        // Players 201 to 203 are blacklisted before the page opens, so its first load already has
        // all three.
        for (long uid = 201; uid <= 203; uid++) {
            PagesTestEnv.post("/whmp/blacklist.add", "{\"uid\": " + PagesTestEnv.UID + ", \"black_uid\": " + uid + "}");
        }
        final PageActivity activity = openBlacklist(game);
        final BlacklistPage page = (BlacklistPage) activity.getTopPage();
        final ListView list = (ListView) page.getView().findViewById(R.id.lilithchat_sdk_lv_general_list);
        PagesTestEnv.waitFor("the blacklist", () -> list.getAdapter().getCount() == 3);
        PagesTestEnv.shot(activity, "blacklist");

        ((EditText) page.getView().findViewById(R.id.lilithchat_sdk_et_search)).setText("user203");
        // Filtering takes effect as soon as the text is set: the adapter holds the single match
        // with no wait.
        assertEquals(1, list.getAdapter().getCount());
        // Called directly with a null view. Position 0 is the first row of the filtered list,
        // which is player 203.
        page.onItemLongClick(list, null, 0, 0);
        ViewGroup menu = (ViewGroup) activity.getTopPage().getView().findViewById(R.id.lilithchat_sdk_layout_menu_items);
        // The first item of the long-press menu is the delete action.
        menu.getChildAt(0).performClick();

        // Removal reaches the server asynchronously, hence the wait. Players 201 and 202 stay,
        // which shows position 0 was taken from the filtered list and not the full one.
        PagesTestEnv.waitFor("the removal", () -> !listed(203));
        assertTrue(listed(201));
        assertTrue(listed(202));
        // With the filter still "user203", the list is empty once that player is gone.
        assertEquals(0, list.getAdapter().getCount());
    }
}
