/*
 * Follows one friend request through to friendship. Player 9 sends a request, and the contacts
 * tab's badge counts it. The new-friends page lists it with the request's source. Accepting
 * disables and relabels the button and makes the two friends on the server. Back on the contacts
 * tab, the new friend appears in the contact list.
 */
package sh.lilith.lilithchat.pages.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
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
public class NewFriendsPageTest {
    /**
     * Reads the user's friend list from the server and parses the JSON, looking for an entry with
     * the given uid.
     */
    private static boolean friends(long uid) throws Exception {
        JSONArray list = new JSONObject(PagesTestEnv.post("/whmp/friend.list", "{\"uid\": " + PagesTestEnv.UID + "}"))
                .getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getLong("uid") == uid) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void acceptingARequestFromTheContactsTabMakesThemFriends() throws Exception {
        MainActivity main = PagesTestEnv.openMain(PagesTestEnv.start(), null);
        ((MainPage) main.getTopPage()).setCurrentPage(1, false);
        // player 9 found the user through the search and asks; the IM stand-in pushes the request to the user,
        // whose contacts tab counts it
        PagesTestEnv.post("/whmp/friend.sendRequest", "{\"uid\": 9, \"target_uid\": " + PagesTestEnv.UID + ", \"request_source\": 2}");
        TextView badge = (TextView) main.findViewById(R.id.lilithchat_sdk_tv_new_friends_count_badge);
        // The badge must be visible and read "1" for the single pending request.
        PagesTestEnv.waitFor("the request's badge", () -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()));

        main.findViewById(R.id.lilithchat_sdk_contact_new_friends).performClick();
        assertTrue(main.getTopPage() instanceof NewFriendsPage);
        final ListView list = (ListView) main.getTopPage().getView().findViewById(R.id.lilithchat_sdk_lv_general_list);
        // One row is expected, since player 9's request is the only one pending.
        PagesTestEnv.waitFor("the request", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("user9", ((TextView) row.findViewById(R.id.lilithchat_sdk_tv_title)).getText().toString());
        assertEquals(main.getString(R.string.lilithchat_sdk_request_source_found_you_through_search),
                ((TextView) row.findViewById(R.id.lilithchat_sdk_tv_subtitle)).getText().toString());
        Button accept = (Button) row.findViewById(R.id.lilithchat_sdk_btn_action);
        assertEquals(main.getString(R.string.lilithchat_sdk_accept), accept.getText().toString());
        PagesTestEnv.shot(main, "new_friends");

        accept.performClick();
        // The button is disabled and relabelled at once on click. Only the friendship on the
        // server is waited for afterwards.
        assertFalse(accept.isEnabled());
        assertEquals(main.getString(R.string.lilithchat_sdk_added), accept.getText().toString());
        PagesTestEnv.waitFor("the friendship", () -> friends(9));

        // back on the contacts tab the new friend is listed
        main.onBackPressed();
        final ListView contacts = (ListView) main.findViewById(R.id.lilithchat_sdk_lv_contact_list);
        // The rows are searched afresh on every poll, since the list's children change when it
        // reloads.
        PagesTestEnv.waitFor("the new friend", () -> {
            for (int i = 0; i < contacts.getChildCount(); i++) {
                TextView name = (TextView) contacts.getChildAt(i).findViewById(R.id.lilithchat_sdk_tv_contact_name);
                if (name != null && "user9".contentEquals(name.getText())) {
                    return true;
                }
            }
            return false;
        });
    }
}
