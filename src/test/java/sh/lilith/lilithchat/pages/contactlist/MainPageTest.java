package sh.lilith.lilithchat.pages.contactlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import net.neevek.android.lib.paginize.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.pages.PagesTestEnv;
import sh.lilith.lilithchat.pages.contact.NewFriendsPage;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    @Test
    public void aNewFriendsNavigationOpensTheContactsTabAndTheRequests() throws Exception {
        PageActivity activity = PagesTestEnv.start();
        Bundle nav = new Bundle();
        nav.putInt("nav_to_lilith_chat_ui_type", 7);

        MainPage page = MainPage.newInstance(activity, nav);
        page.show(false);
        assertEquals(0, page.getCurrentPageIndex());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, page.getCurrentPageIndex());
        assertTrue(activity.getTopPage() instanceof NewFriendsPage);
        assertEquals(2, activity.getPageCount());

        // back leaves the requests for the main page
        activity.onBackPressed();
        assertEquals(page, activity.getTopPage());
    }
}
